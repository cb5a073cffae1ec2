/*
 * Checks that InfoBusBook applets on a named InfoBus move sheet ranges from one book into
 * another's cells. Each book is built by applet(), which serves page parameters through a stub and
 * calls init; start then joins the bus named by infoBusName, and stop leaves it. Producers publish
 * items from outputDataItemNameN and outputDataFormulaN pairs, and consumers write items named by
 * inputDataItemNameN into inputDataFormulaN ranges. Edits made after start reach a consumer once
 * the event thread has run the queued change events, which the tests wait for with an empty
 * invokeAndWait. One test puts a host-made rowset producer on the bus in place of a book.
 */
package com.f1j.infobus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.f1j.swing.JBook;
import com.zenvarix.util.Locale;
import com.zenvarix.util.TrialState;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.beans.PropertyChangeEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.infobus.DataItem;
import javax.infobus.DataItemChangeListener;
import javax.infobus.DataItemChangeManager;
import javax.infobus.DataItemValueChangedEvent;
import javax.infobus.ImmediateAccess;
import javax.infobus.InfoBus;
import javax.infobus.InfoBusDataConsumer;
import javax.infobus.InfoBusDataProducer;
import javax.infobus.InfoBusItemAvailableEvent;
import javax.infobus.InfoBusItemRequestedEvent;
import javax.infobus.InfoBusItemRevokedEvent;
import javax.infobus.ScrollableRowsetAccess;
import javax.swing.SwingUtilities;
import org.junit.Test;

/** Two InfoBusBooks on one bus: one publishes a range, the other takes it into its cells. */
public class InfoBusBookTest {
  static {
    // Set before any book is made, so each book built below starts with trial mode off and a
    // default locale factory.
    TrialState.trial = false;
    Locale.setDefaultLocaleInfoFactory();
  }

  /** The applet host's part: the page's parameters. */
  private static InfoBusBook applet(String... params) {
    // The params are read as name, value pairs; an odd count would index one past the end at
    // params[i + 1].
    final Map<String, String> values = new HashMap<String, String>();
    for (int i = 0; i < params.length; i += 2)
      values.put(params[i], params[i + 1]);
    InfoBusBook book = new InfoBusBook();
    // Only getParameter carries data; the page's URLs and context are null, so init must work from
    // parameters alone.
    book.setStub(new AppletStub() {
      public boolean isActive() { return true; }
      public URL getDocumentBase() { return null; }
      public URL getCodeBase() { return null; }
      public String getParameter(String name) { return values.get(name); }
      public AppletContext getAppletContext() { return null; }
      public void appletResize(int width, int height) { }
    });
    // init reads the parameters through the stub, so the stub has to be set before it.
    book.init();
    return book;
  }

  @Test
  public void rangeMovesBetweenBooksOnTheBus() throws Exception {
    // The producer's A1:B2 is published as Prices, and the consumer below maps the same item onto
    // D3:E4.
    InfoBusBook producer = applet("infoBusName", "sheets", "outputDataItemName1", "Prices", "outputDataFormula1", "A1:B2");
    JBook source = producer.getJBook();
    source.setNumber(0, 0, 1.5);
    source.setText(0, 1, "pear");
    source.setNumber(1, 1, 3);
    producer.start();

    InfoBusBook consumer = applet("infoBusName", "sheets", "inputDataItemName1", "Prices", "inputDataFormula1", "D3:E4");
    consumer.start();
    JBook target = consumer.getJBook();
    // The 2x2 block shifts by two rows and three columns: A1 (0,0) lands in D3 (2,3), B1 (0,1) in
    // E3 (2,4), and B2 (1,1) in E4 (3,4).
    assertEquals(1.5, target.getNumber(2, 3), 0);
    assertEquals("pear", target.getText(2, 4));
    assertEquals(3.0, target.getNumber(3, 4), 0);

    // D3 shows 7 only after the rebinding below, which runs on the event thread where the edit's
    // own change event would run.
    source.setNumber(0, 0, 7);
    // on the event thread, as the change event that the edit queued, which rebinds the same item
    SwingUtilities.invokeAndWait(() -> producer.setOutputDataItem("Prices", "A1:B2"));
    assertEquals(7.0, target.getNumber(2, 3), 0);

    producer.stop();
    consumer.stop();
  }

  @Test
  public void consumerFollowsAChangeOfTheProducersCells() throws Exception {
    InfoBusBook producer = applet("infoBusName", "live", "outputDataItemName1", "Rates", "outputDataFormula1", "A1:A2");
    producer.getJBook().setNumber(1, 0, 2);
    producer.start();
    InfoBusBook consumer = applet("infoBusName", "live", "inputDataItemName1", "Rates", "inputDataFormula1", "C1:C2");
    consumer.start();
    assertEquals(2.0, consumer.getJBook().getNumber(1, 2), 0);
    producer.getJBook().setNumber(1, 0, 5); // no new publication: the item tells of its change
    // An empty task on the event thread returns only after the events queued before it, including
    // the change the edit fired, have run.
    SwingUtilities.invokeAndWait(() -> { }); // once the change is made
    assertEquals(5.0, consumer.getJBook().getNumber(1, 2), 0);
    producer.getJBook().setNumber(0, 0, 1);
    SwingUtilities.invokeAndWait(() -> { });
    assertEquals(1.0, consumer.getJBook().getNumber(0, 2), 0);
    producer.stop();
    consumer.stop();
  }

  @Test
  public void consumerFollowsAFormulaCellARecalcChanges() throws Exception {
    InfoBusBook producer = applet("infoBusName", "calc", "outputDataItemName1", "Totals", "outputDataFormula1", "A1:C2");
    JBook source = producer.getJBook();
    source.setNumber(1, 1, 50);
    source.setFormula(1, 2, "B2/100");
    producer.start();
    InfoBusBook consumer = applet("infoBusName", "calc", "inputDataItemName1", "Totals", "inputDataFormula1", "A1:C2");
    consumer.start();
    // B2 changes first so the consumer has taken the item once before the recalc changes only a
    // formula result.
    source.setNumber(1, 1, 200);
    SwingUtilities.invokeAndWait(() -> { }); // the consumer takes B2
    source.recalc(); // C2 changes by the recalc alone: no new publication
    SwingUtilities.invokeAndWait(() -> { });
    // C2 is B2/100, so the edit to 200 gives 2 in both books after the recalc.
    assertEquals(2.0, source.getNumber(1, 2), 0);
    assertEquals(2.0, consumer.getJBook().getNumber(1, 2), 0);
    producer.stop();
    consumer.stop();
  }

  @Test
  public void consumerTakesTheFormulaResultsOfAnEdit() throws Exception {
    InfoBusBook producer = applet("infoBusName", "edit", "outputDataItemName1", "Doubled", "outputDataFormula1", "A1:B1");
    JBook source = producer.getJBook();
    source.setNumber(0, 0, 1);
    source.setFormula(0, 1, "A1*2");
    producer.start();
    InfoBusBook consumer = applet("infoBusName", "edit", "inputDataItemName1", "Doubled", "inputDataFormula1", "A1:B1");
    consumer.start();
    // B1 is A1*2, so the edit to 5 should reach the consumer as 10 without any recalc call.
    source.setNumber(0, 0, 5); // no recalc asked for: the item reads the values of the last edit
    SwingUtilities.invokeAndWait(() -> { });
    assertEquals(10.0, consumer.getJBook().getNumber(0, 1), 0);
    producer.stop();
    consumer.stop();
  }

  @Test
  public void stopRevokesTheItemsByTheirNames() throws Exception {
    InfoBusBook producer = applet("infoBusName", "gone", "outputDataItemName1", "Stock", "outputDataFormula1", "A1:A1");
    producer.start();
    final List<String> revoked = new ArrayList<String>();
    // This consumer joins after the producer started, so it hears only the revocation that stop
    // sends.
    InfoBus.get("gone").addDataConsumer(new InfoBusDataConsumer() { // the host's own consumer
      public void dataItemAvailable(InfoBusItemAvailableEvent e) { }
      public void dataItemRevoked(InfoBusItemRevokedEvent e) { revoked.add(e.getDataItemName()); }
      public void propertyChange(PropertyChangeEvent e) { }
    });
    producer.stop();
    assertTrue(revoked.contains("Stock"));
  }

  @Test
  public void twoItemsMoveBetweenBooks() throws Exception {
    // Item X covers A1:A2 and item Y the single cell B1, so one book publishes two items of
    // different shapes.
    InfoBusBook producer = applet("infoBusName", "two", "outputDataItemName1", "X", "outputDataFormula1", "A1:A2",
        "outputDataItemName2", "Y", "outputDataFormula2", "B1");
    producer.getJBook().setNumber(1, 0, 2);
    producer.getJBook().setNumber(0, 1, 3);
    producer.start();
    InfoBusBook consumer = applet("infoBusName", "two", "inputDataItemName1", "X", "inputDataFormula1", "D1:D2",
        "inputDataItemName2", "Y", "inputDataFormula2", "E1");
    consumer.start();
    // A2 (1,0) of 2 lands in D2 (1,3), and B1 (0,1) of 3 lands in E1 (0,4).
    assertEquals(2.0, consumer.getJBook().getNumber(1, 3), 0);
    assertEquals(3.0, consumer.getJBook().getNumber(0, 4), 0);
    producer.stop();
    consumer.stop();
  }

  @Test
  public void sixItemsMoveBetweenBooks() throws Exception { // more than the item table's first block of five
    // Parameters for six items, Item1 to Item6, each naming one cell of column A, A1 to A6.
    List<String> params = new ArrayList<String>(java.util.Arrays.asList("infoBusName", "six"));
    for (int i = 1; i <= 6; i++)
      params.addAll(java.util.Arrays.asList("outputDataItemName" + i, "Item" + i, "outputDataFormula" + i, "A" + i));
    InfoBusBook producer = applet(params.toArray(new String[0]));
    producer.getJBook().setNumber(5, 0, 6);
    producer.start();
    // The consumer asks only for the sixth item, whose cell A6 (5,0) holds 6, and writes it into
    // B1 (0,1).
    InfoBusBook consumer = applet("infoBusName", "six", "inputDataItemName1", "Item6", "inputDataFormula1", "B1");
    consumer.start();
    assertEquals(6.0, consumer.getJBook().getNumber(0, 1), 0);
    producer.stop();
    consumer.stop();
  }

  /** The host's rowset of one column, QTY, that tells its listeners when its rows change. */
  private static class Rows implements DataItem, ScrollableRowsetAccess, DataItemChangeManager, InfoBusDataProducer {
    /**
     * The values of the single column; the test replaces this array and then notifies the
     * listeners.
     */
    double[] rows;
    /**
     * Index of the current row, set by first and advanced by next; getColumnItem reads rows[at].
     */
    int at;
    final List<DataItemChangeListener> listeners = new ArrayList<DataItemChangeListener>();
    public InfoBusDataProducer getSource() { return this; }
    public void release() { }
    public int getColumnCount() { return 1; }
    public String getColumnName(int column) { return "QTY"; }
    /**
     * With an empty array first reports no rows, and next stops once at reaches the length.
     */
    public boolean first() { at = 0; return rows.length > 0; }
    public boolean next() { return ++at < rows.length; }
    public ImmediateAccess getColumnItem(int column) {
      // The value is captured when the item is made, so a later move of the cursor does not change
      // it.
      final Double value = rows[at];
      return new ImmediateAccess() {
        public Object getValueAsObject() { return value; }
        public String getValueAsString() { return value.toString(); }
      };
    }
    public void addDataItemChangeListener(DataItemChangeListener l) { listeners.add(l); }
    public void removeDataItemChangeListener(DataItemChangeListener l) { listeners.remove(l); }
    /**
     * Answers every request on the bus with this rowset, whatever item name is asked for.
     */
    public void dataItemRequested(InfoBusItemRequestedEvent e) { e.setDataItem(this); }
    public void propertyChange(PropertyChangeEvent e) { }
  }

  @Test
  public void rowsGoneFromARowsetLeaveTheSheet() throws Exception {
    Rows rows = new Rows();
    rows.rows = new double[] {3, 7, 1};
    InfoBus.get("rows").addDataProducer(rows);
    InfoBusBook consumer = applet("infoBusName", "rows", "inputDataItemName1", "Stock", "inputDataFormula1", "A1:A5");
    consumer.start();
    // With the header QTY in A1 the values 3, 7 and 1 fill A2 to A4, so row 3 holds 1.
    assertEquals(1.0, consumer.getJBook().getNumber(3, 0), 0); // QTY in A1, the rows below
    rows.rows = new double[] {5};
    // A copy of the listener list is walked so a listener may remove itself during the call
    // without disturbing the loop.
    for (DataItemChangeListener l : new ArrayList<DataItemChangeListener>(rows.listeners))
      l.dataItemValueChanged(new DataItemValueChangedEvent(rows));
    // The one remaining row, 5, lands in A2, and A3 and A4 must be cleared to type 0 rather than
    // keep 7 and 1.
    assertEquals(5.0, consumer.getJBook().getNumber(1, 0), 0);
    assertEquals(0, consumer.getJBook().getType(2, 0)); // 7 and 1 are gone
    assertEquals(0, consumer.getJBook().getType(3, 0));
    consumer.stop();
  }

  @Test
  public void bookStartedAgainAndMovedToAnotherBusLeavesTheOldOne() throws Exception {
    // The producer starts, stops and starts again, then moves to the bus new while still started.
    InfoBusBook producer = applet("infoBusName", "old", "outputDataItemName1", "Rates", "outputDataFormula1", "A1:A2");
    producer.getJBook().setNumber(0, 0, 4);
    producer.start();
    producer.stop(); // the host's page is left and shown again
    producer.start();
    producer.setInfoBusName("new");
    InfoBusBook consumer = applet("infoBusName", "old", "inputDataItemName1", "Rates", "inputDataFormula1", "C1:C2");
    consumer.start();
    // A1 holds 4, so a 0 in C1 shows that no item from this producer reached the consumer on old.
    assertEquals(0.0, consumer.getJBook().getNumber(0, 2), 0); // nothing is served on the old bus
    producer.stop();
    consumer.stop();
  }

  @Test
  public void formulaWithoutANameAfterANamedItemIsPublished() throws Exception {
    // The consumer gives only an item name, B1:B2, with no target formula, and joins before the
    // producer exists.
    InfoBusBook consumer = applet("infoBusName", "unnamed", "inputDataItemName1", "B1:B2");
    consumer.start();
    InfoBusBook producer = applet("infoBusName", "unnamed", "outputDataItemName1", "X", "outputDataFormula1", "A1:A2",
        "outputDataFormula2", "B1:B2");
    producer.getJBook().setNumber(1, 1, 6);
    producer.start();
    // The producer's second item has a formula and no name, and the consumer still gets B2's 6,
    // taking it under the name B1:B2.
    assertEquals(6.0, consumer.getJBook().getNumber(1, 1), 0); // the item is named by its formula
    producer.stop();
    consumer.stop();
  }
}
