/*
 * Parses tab-separated text with RawConfigTable.parseStream and checks which rows it keeps and how
 * findByName finds them without regard to case.
 */
package com.galnotra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;

public class RawConfigTableTest {

  /**
   * Turns the text into a UTF-8 byte stream so each test reaches parseStream the same way any
   * stream would.
   */
  private static RawConfigTable parse(String text) {
    return RawConfigTable.parseStream(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
  }

  @Test
  public void regionRowsByName() {
    RawConfigTable table = parse("name\tvalue\tweight\nUS\t+1\t10\nCN\t+86\t20\n");
    // The header line is kept as a row too, so two data lines give a size of 3.
    assertEquals(3, table.size());
    assertEquals("+86", table.findByName("cn").value);
    assertEquals(20, table.findByName("CN").weight);
  }

  @Test
  public void shortRowsSkippedBadWeightZeroFirstNameWins() {
    // Only the two x lines have three tab-separated fields, so the size is 2. Both rows stay, and
    // findByName returns the first one.
    RawConfigTable table = parse("a b c\nonly\ttwo\nx\t1\tnotanumber\nx\t2\t5\n");
    assertEquals(2, table.size());
    assertEquals("1", table.findByName("X").value);
    assertEquals(0, table.findByName("x").weight);
    assertNull(table.findByName("only"));
    assertNull(table.findByName(null));
  }

  @Test
  public void nullStreamGivesEmptyTable() {
    assertEquals(0, RawConfigTable.parseStream(null).size());
  }
}
