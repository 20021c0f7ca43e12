/*
 * Tests the crawler's two URL queues. URLStackQueue takes URLs at the back with queue and at the
 * front with push, hands them out from the front, and compacts itself with cleanup.
 * URLPriorityQueue is built from parallel arrays of weights and URLs and hands out the lowest
 * weight first.
 */
package com.syrerio.xtela.crawler.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.syrerio.xtela.crawler.common.models.QualifiedURL;

import org.junit.Test;

public class URLStackQueueTest {

  private static QualifiedURL url(int n) {
    return new QualifiedURL(true, "http://127.0.0.1/" + n, 0, -1);
  }

  @Test
  public void keepsBothEndsThroughGrowthAndCleanup() {
    URLStackQueue queue = new URLStackQueue();
    assertNull(queue.peekFront());
    assertNull(queue.peekEnd());

    queue.queue(url(0));
    assertEquals("http://127.0.0.1/0", queue.peekFront().getUrl());
    assertEquals("http://127.0.0.1/0", queue.peekEnd().getUrl());
    assertTrue(queue.toString(), queue.toString().endsWith("http://127.0.0.1/0 ]"));

    // past the 64 free slots at the back and the 16 at the front
    for (int n = 1; n <= 100; n++) queue.queue(url(n));
    for (int n = -1; n >= -20; n--) queue.push(url(n));
    // One URL from the first queue call, 100 queued at the back and 20 pushed at the front make
    // 121.
    assertEquals(121, queue.size());
    assertEquals("http://127.0.0.1/-20", queue.peekFront().getUrl());
    assertEquals("http://127.0.0.1/100", queue.peekEnd().getUrl());

    // Both pop and dequeue take from the front, so alternating them by parity still yields -20
    // through 60 in order, 81 removals in all.
    for (int n = -20; n <= 60; n++) assertEquals("http://127.0.0.1/" + n, (n % 2 == 0 ? queue.pop() : queue.dequeue()).getUrl());
    // Cleanup must report true here, and 121 − 81 leaves 40 URLs, 61 through 100.
    assertTrue(queue.cleanup());
    assertEquals(40, queue.size());
    assertEquals("http://127.0.0.1/61", queue.peekFront().getUrl());
    assertEquals("http://127.0.0.1/100", queue.peekEnd().getUrl());
    queue.push(url(60));
    queue.queue(url(101));
    // 60 was pushed to the front and 101 queued at the back, so 42 dequeues run from 60 to 101
    // before the queue is empty.
    for (int n = 60; n <= 101; n++) assertEquals("http://127.0.0.1/" + n, queue.dequeue().getUrl());
    assertNull(queue.dequeue());
    assertEquals(0, queue.size());
  }

  @Test
  public void dequeuesThePriorityQueueInWeightOrder() {
    URLPriorityQueue queue = new URLPriorityQueue(new int[] { 7, 3, 9, 1 }, new QualifiedURL[] { url(7), url(3), url(9), url(1) });
    // Each URL's weight equals its number, so all ten URLs must come out as 0 to 9 whatever order
    // they went in.
    for (int n : new int[] { 5, 0, 8, 2, 6, 4 }) queue.queue(n, url(n));
    assertEquals(0, queue.peekTopWeight());
    for (int n = 0; n <= 9; n++) assertEquals("http://127.0.0.1/" + n, queue.dequeue().getUrl());
    assertNull(queue.dequeue());
  }
}
