/*
 * Checks that removing one constraint violation from a crawl result leaves the other one in place.
 */
package com.syrerio.xtela.crawler.common.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class CrawlResultTest {

  @Test
  public void removesOnlyTheGivenViolation() {
    CrawlResult result = new CrawlResult();
    ConstraintViolation kept = new ConstraintViolation(), removed = new ConstraintViolation();
    result.addConstraintViolation(kept);
    result.addConstraintViolation(removed);
    result.removeConstraintViolation(removed);
    assertEquals(1, result.getConstraintViolations().size());
    // assertSame requires the very object added first, so a copy or the wrong element fails even
    // when the count is right.
    assertSame(kept, result.getConstraintViolations().elementAt(0));
  }
}
