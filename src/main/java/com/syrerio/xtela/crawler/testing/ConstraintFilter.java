package com.syrerio.xtela.crawler.testing;

import com.syrerio.xtela.crawler.common.ForwardingHook;
import com.syrerio.xtela.crawler.common.TraversalHistory;
import com.syrerio.xtela.crawler.common.models.ConstraintViolation;
import com.syrerio.xtela.crawler.common.models.CrawlResult;

/**
 * Bears responsibility for performing testing functions that might result in the generation of a
 * ConstraintViolation.
 *
 */
public class ConstraintFilter
{
	// content filter values
	private int	 sizeFloor;
	private int	 sizeCeiling;
	private int[]		responseCodes;
	String[]	vioCons;
	String[]	valCons;

	// other properties
	ForwardingHook		forwardingHook;
	TraversalHistory	traversalHistory;

	// temporary storage for new ConstraintViolations
	ConstraintViolation constraintViolation;

	/**
	 * Privatize the default constructor to ensure only the complete constructor is used.
	 */
	private ConstraintFilter()
	{
		// intended for hiding
	}

	/**
	 * Designated constructor.
	 * @param myForwardingHook reference to the forwarding hook to data consumers
	 */
	public ConstraintFilter (ForwardingHook myForwardingHook, TraversalHistory myTraversalHistory)
	{
		forwardingHook = myForwardingHook;
		traversalHistory = myTraversalHistory;
		// One scratch ConstraintViolation is reused by every trigger. Each use clears it, fills
		// it, stores a clone on the result and passes the shared instance to the hook, all under a
		// lock on that instance so concurrent triggers do not mix their fields.
		constraintViolation = new ConstraintViolation();
		// Empty arrays mean no trigger fires. The setters may also store null, which each test
		// treats the same way as empty.
		vioCons = new String[0];
		valCons = new String[0];
		responseCodes = new int[0];
		sizeFloor = 0;
		// With floor 0 and ceiling Integer.MAX_VALUE, no non-negative size is out of range until
		// the setters narrow the range.
		sizeCeiling = Integer.MAX_VALUE;
	}

	/**
	 * Perform HTTP response code triggering on a CrawlResult's status, returned with the HTTP Response
	 * from the target.
	 * @param result a detailed CrawlResult
	 */
	public void triggerResponseCode (CrawlResult result)
	{
		int status = result.getStatus();
		int transactionID = result.getTransactionID();
		int responseCodesSize;
		if (responseCodes != null) 
			responseCodesSize = responseCodes.length;
		else
			return;
		// Each matching entry reports separately, so a code listed twice yields two violations for
		// one response.
		for(int i=0; i<responseCodesSize; i++)
		{
			if(responseCodes[i] == status)
			{
				synchronized(constraintViolation)
				{
					constraintViolation.clear();
					// Type codes set in this class: 1 page size, 2 response code, 3 missing
					// validation string, 4 found violation string.
					constraintViolation.setType(ConstraintViolation.RESPONSE_CODE);
					constraintViolation.setResponseCode(status);
					constraintViolation.setTransactionID(transactionID);
					constraintViolation.setTransactionURL(this.traversalHistory.getUrlOf(transactionID));
					// Here the referring URL comes from the result. The content tests instead look
					// up the URL of hitNode in traversalHistory.
					constraintViolation.setReferringURL(result.getReferringURL());
					// The result gets its own clone because the scratch object is cleared by the
					// next trigger. A reference kept by the hook will see those later overwrites.
					result.addConstraintViolation(constraintViolation.getClone());
					forwardingHook.dataHook(constraintViolation);
				}
			}
		}
	}

	/**
	 * Perform HTTP response page size triggering on a CrawlResult returned as the HTTP Response
	 * from the target URL.
	 * @param result a detailed CrawlResult
	 */
	public void triggerPageSize (CrawlResult result)
	{
		// Both bounds are inclusive. With floor 100 and ceiling 500, sizes 100 and 500 pass, while
		// 99 and 501 trigger.
		int aggregateSize = result.getAggregateSize();
		int transactionID = result.getTransactionID();

		// see if the page size is out of range
		if(aggregateSize > sizeCeiling || aggregateSize < sizeFloor)
		{
			synchronized(constraintViolation)
			{
					constraintViolation.clear();
					constraintViolation.setType(ConstraintViolation.PAGE_SIZE);
					constraintViolation.setPageSize(aggregateSize);
					constraintViolation.setTransactionID(transactionID);
					constraintViolation.setTransactionURL(this.traversalHistory.getUrlOf(transactionID));
					constraintViolation.setReferringURL(result.getReferringURL());
					result.addConstraintViolation(constraintViolation.getClone());
					forwardingHook.dataHook(constraintViolation);
			}
		}
	}

	/**
	 * Runs both content checks on the same body, and each check can add several violations.
	 * hTMLContent must be non-null whenever any trigger string is set, since indexOf is called on
	 * it.
	 */
	public void triggerContent (String hTMLContent, int transactionID, CrawlResult result, int hitNode)
	{
		violationTests(hTMLContent,transactionID, result, hitNode);
		validationTests(hTMLContent,transactionID, result, hitNode);
	}


	/**
	 * Find a specific String in the HTML body to determine if the body is one that should
	 * not be present on the given page.  If those Strings are found, one or more ConstraintViolations
	 * objects are created, and added to the related CrawlResult.
	 * @param hTMLContent a complete HTML body associated with a particular CrawlResult.
	 * @param transactionID the internal identifier associated with the CrawlResult's HTTP Response.
	 */
	private void violationTests(String hTMLContent, int transactionID, CrawlResult result, int hitNode)
	{
		int stringPos;
		int vioConsSize;
		if (vioCons != null) 
			vioConsSize = vioCons.length;
		else		       
			return;
  
		for(int i=0; i<vioConsSize; i++)
		{
			// is violation string present
			stringPos = hTMLContent.indexOf(vioCons[i]);
			// indexOf returns -1 when the string is absent. Only the first occurrence is looked
			// at, so each trigger string adds at most one violation per body.
			if(-1 < stringPos)
			{
				// found the string
				synchronized(constraintViolation)
				{
					constraintViolation.clear();
					constraintViolation.setType(ConstraintViolation.CONTENT_VIOLATION);
					constraintViolation.setTransactionID(transactionID);
					constraintViolation.setTransactionURL(this.traversalHistory.getUrlOf(transactionID));
					constraintViolation.setReferringURL(this.traversalHistory.getUrlOf(hitNode));
					constraintViolation.setSearchString(vioCons[i]);
					result.addConstraintViolation(constraintViolation.getClone());
					forwardingHook.dataHook(constraintViolation);
				}
			}
		}
	}

	/**
	 * Find a specific String in the HTML content of a CrawlResult's HTTP Response
	 * which should be present on each page of a given application.  If those Strings are not
	 * present, then one or more new ConstraintViolations objects are created, and added to
	 * the related CrawlResult.
	 * @param hTMLContent a complete HTML body associated with a particular CrawlResult.
	 * @param transactionID the internal identifier associated with the CrawlResult's HTTP Response.
	 */
	private void validationTests(String hTMLContent, int transactionID, CrawlResult result, int hitNode)
	{
		int stringPos;
		int valConsSize;

		if (valCons != null)
			valConsSize = valCons.length;
		else
			return;

		for(int i=0; i<valConsSize; i++)
		{
			// is validation string present
			stringPos = hTMLContent.indexOf(valCons[i]);
			// Fires only when the string appears nowhere in the body.
			if(0 > stringPos)
			{
				// should have found the string and did not
				synchronized(constraintViolation)
				{
					constraintViolation.clear();
					constraintViolation.setType(ConstraintViolation.CONTENT_VALIDATION);
					constraintViolation.setTransactionID(transactionID);
					constraintViolation.setTransactionURL(this.traversalHistory.getUrlOf(transactionID));
					constraintViolation.setReferringURL(this.traversalHistory.getUrlOf(hitNode));
					constraintViolation.setSearchString(valCons[i]);
					result.addConstraintViolation(constraintViolation.getClone());
					forwardingHook.dataHook(constraintViolation);
				}
			}
		}
	}

	/**
	 * Setup the responseCodeTriggers array based upon the input array.
	 */
	public void setResponseCodeTriggers (int[] responseCodeTriggers)
	{
		// The array reference is stored as given, so later changes to the caller's array change
		// the triggers.
		this.responseCodes = responseCodeTriggers;
	}

	public void setPageSizeFloorTrigger (int pageSizeFloorTrigger)
	{
		this.sizeFloor = pageSizeFloorTrigger;
	}

	public void setPageSizeCeilingTrigger (int pageSizeCeilingTrigger)
	{
		// There is no check that the ceiling is at least the floor. If ceiling < floor, every size
		// triggers.
		this.sizeCeiling = pageSizeCeilingTrigger;
	}

	public void setViolationContentTriggers (String[] violationContentTriggers)
	{
		this.vioCons = violationContentTriggers;
	}

	public void setValidationContentTriggers (String[] validationContentTriggers)
	{
		this.valCons = validationContentTriggers;
	}
}
