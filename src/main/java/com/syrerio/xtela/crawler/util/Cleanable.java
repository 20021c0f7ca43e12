package com.syrerio.xtela.crawler.util;

/**
 * A structure that can give back the memory it no longer needs.
 */
public interface Cleanable
{
	/**
	 * Downsizes the memory held to what the current contents need.
	 * @return boolean success of operation
	 */
	public boolean cleanup();
}
