/*
 * Runs LinkChecker end to end: a local HTTP server on a free port serves fixed pages from a shared
 * static map, and a GreenMail SMTP server on loopback port 25 captures any mail sent. Each test
 * shows a fresh window on the event thread, presses menu items by array index, and answers each
 * option pane in turn by polling for it, checking its message, filling its field and pressing a
 * labelled button. Because answer returns only after the dialog closes, answers must follow the
 * order in which the program shows its prompts. All windows are disposed after each test.
 */
import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;
import jakarta.mail.internet.MimeMessage;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

/** Drives the program through its menus, answering its dialogs as a user would. */
class LinkCheckerTest {

  /**
   * The mail tests give the program "localhost" as mailhost, so messages it sends arrive here and
   * are read back with getReceivedMessages.
   */
  @RegisterExtension
  static GreenMailExtension smtp = new GreenMailExtension(new ServerSetup(25, "127.0.0.1", "smtp"));

  /**
   * Request path to page body, read by the server handler; tests may add pages before opening
   * them, and a path with no entry gets a 404 with no body.
   */
  static final Map<String, String> pages = new HashMap<>();
  /**
   * site is the server base with no trailing slash; refused is a URL on a port that was bound and
   * then released, so nothing listens there.
   */
  static String site, refused;
  LinkChecker lc;

  @BeforeAll
  static void serve() throws Exception {
    // Port 0 picks a free port, and closing the socket at once leaves that port closed.
    try (ServerSocket s = new ServerSocket(0)) {
      refused = "http://127.0.0.1:" + s.getLocalPort() + "/x.gif";
    }
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", ex -> {
      String path = ex.getRequestURI().getPath(), body = pages.get(path);
      // .txt paths get text/plain so the program can reject them as non-HTML; /r, /r/ and
      // /gone.html add a charset parameter, so both forms of the HTML type are exercised.
      ex.getResponseHeaders().set("Content-Type", path.endsWith(".txt") ? "text/plain"
          : path.matches("/r.*|/gone.html") ? "text/html; charset=utf-8" : "text/html");
      // A length of -1 sends a 404 with no body at all.
      ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.getBytes().length);
      if (body != null) ex.getResponseBody().write(body.getBytes());
      ex.close();
    });
    server.start();
    site = "http://127.0.0.1:" + server.getAddress().getPort();
    // Root page holds a relative link, an uppercase HREF with an absolute path, an image on the
    // refused port, a mailto anchor and a mailto form action, in the order showAll expects.
    pages.put("/", "<html><body>\n<a href=\"a.html\">A</a> <a HREF=\"/missing.html\">M</a>\n"
        + "<img src=\"" + refused + "\">\n<a href=\"mailto:owner@example.org\">o</a>\n"
        + "<form action=\"mailto:web@example.org\"></form>\n</body></html>\n");
    // Links back to the site root and carries the text "Page A" that browserShows waits for.
    pages.put("/a.html", "<html><body><a href=\"" + site + "\">Page A</a></body></html>\n");
    // Served with status 200, yet checks expect it to count as invalid because of its "File Not
    // Found" heading.
    pages.put("/gone.html", "<html>\n<h1>File Not Found</h1>\n</html>\n");
    pages.put("/plain.txt", "not a page\n");
    // Covers an absolute path, a relative name, a backslash path, an external URL, a mailto,
    // single quotes, an unquoted value followed by an attribute, and an img src.
    String rel = "<a href=\"/abs.html\"> <a href=\"rel.html\"> <a href=\"sub\\x.html\">"
        + " <a href=\"http://example.org/x\"> <a href=\"mailto:me@example.org\">\n"
        + "<a href='q.html'> <a href=u.html title=\"u\"> <img src=pic.gif>";
    // The same links at /r and /r/ resolve against different directories: "/" for the first, "/r/"
    // for the second.
    pages.put("/r", rel);
    pages.put("/r/", rel);
  }

  @BeforeEach
  void show() throws Exception {
    // invokeAndWait ensures lc is built and visible before the test body reads it.
    SwingUtilities.invokeAndWait(() -> {
      lc = new LinkChecker();
      lc.setSize(800, 480);
      lc.setVisible(true);
    });
  }

  @AfterEach
  void close() throws Exception {
    SwingUtilities.invokeAndWait(() -> {
      // Also removes dialogs, browser panels and the extra frame that startOpensTheWindow creates
      // through main.
      for (Window w : Window.getWindows()) w.dispose();
    });
  }

  // ---- helpers: menu clicks and dialog answers ----

  static void idle() throws Exception {
    // An empty task queued behind earlier events returns only after they have run, such as a
    // queued menu click.
    SwingUtilities.invokeAndWait(() -> {});
  }

  /**
   * Depth first over every nested component; c itself is not tested.
   */
  static <T> List<T> all(Container c, Class<T> type) {
    List<T> found = new ArrayList<>();
    for (Component k : c.getComponents()) {
      if (type.isInstance(k)) found.add(type.cast(k));
      if (k instanceof Container) found.addAll(all((Container) k, type));
    }
    return found;
  }

  static <T extends Window> T window(Class<T> type, Predicate<T> ready) throws Exception {
    // Polls up to 200 times at 50 ms, about ten seconds, then fails; fail is generic, so its
    // result can be returned as T.
    for (int i = 0; i < 200; i++) {
      for (Window w : Window.getWindows()) {
        if (type.isInstance(w) && w.isShowing() && ready.test(type.cast(w))) return type.cast(w);
      }
      Thread.sleep(50);
    }
    return fail("no " + type.getSimpleName() + " showing");
  }

  /** Waits for the option pane, checks its message, types into its field and presses a button. */
  static void answer(String message, String typed, String button) throws Exception {
    // Takes the first showing window that contains an option pane; the message must match exactly.
    Window dialog = window(Window.class, w -> !all(w, JOptionPane.class).isEmpty());
    JOptionPane pane = all(dialog, JOptionPane.class).get(0);
    assertEquals(message, pane.getMessage());
    SwingUtilities.invokeAndWait(() -> {
      // A null typed value leaves the field alone, for confirm prompts; get throws if no button
      // has the given label.
      if (typed != null) all(pane, JTextField.class).get(0).setText(typed);
      all(pane, AbstractButton.class).stream().filter(b -> b.getText().equals(button))
          .findFirst().get().doClick();
    });
    while (dialog.isShowing()) Thread.sleep(20);
  }

  static void click(JMenuItem item) {
    // Queued rather than run with invokeAndWait, so a handler that waits on a dialog does not
    // block the test thread that must answer it.
    SwingUtilities.invokeLater(item::doClick);
  }

  void open(String address) throws Exception {
    // fil[0] asks "Enter URL to open page"; lnk[0] then fills the tree with the page's links.
    click(lc.fil[0]);
    answer("Enter URL to open page", address, "OK");
    idle();
  }

  void openAndShow(String address) throws Exception {
    open(address);
    click(lc.lnk[0]);
    idle();
  }

  DefaultMutableTreeNode node(int i) {
    // Root children in tree order; each user object is a LinkObj.
    return (DefaultMutableTreeNode) lc.rootNode.getChildAt(i);
  }

  LinkChecker.LinkObj link(int i) {
    return (LinkChecker.LinkObj) node(i).getUserObject();
  }

  List<String> links() {
    List<String> l = new ArrayList<>();
    for (int i = 0; i < lc.rootNode.getChildCount(); i++) l.add(link(i).toString());
    return l;
  }

  void select(DefaultMutableTreeNode n) throws Exception {
    // A null path clears the selection, which makes the link commands ask "Select the link".
    TreePath path = n == null ? null : new TreePath(n.getPath());
    SwingUtilities.invokeAndWait(() -> lc.linkTree.setSelectionPath(path));
  }

  void checkAll(String mailOwner) throws Exception {
    // Two prompts follow only when some link is invalid; mailOwner is the label pressed, and "Yes"
    // leads on to the mail prompts.
    click(lc.lnk[1]);
    answer("Invalid links were found", null, "OK");
    answer("Send error message to the Owner?", null, mailOwner);
  }

  void openTheFirstLink() throws Exception {
    openAndShow(site);
    select(node(0));
    click(lc.lnk[2]);
    answer("Link is OK. Do you want to open it?", null, "Yes");
  }

  void mail(String host, String from, String to) throws Exception {
    // A null host or sender skips that prompt, for runs where the program does not ask it; a null
    // recipient presses Cancel.
    if (host != null) answer("Enter mailhost for your computer", host, "OK");
    if (from != null) answer("Enter your e-mail address", from, "OK");
    answer("Enter recipient's e-mail address", to, to == null ? "Cancel" : "OK");
  }

  static void browserShows(String address) throws Exception {
    // The match waits until the panel's url equals the address and its pane has loaded text with
    // "Page A".
    window(LinkChecker.HtmlPanel.class,
        p -> address.equals(String.valueOf(p.url)) && p.html.getText().contains("Page A"));
  }

  // ---- one test a job ----

  @Test
  void startOpensTheWindow() throws Exception {
    SwingUtilities.invokeAndWait(() -> LinkChecker.main(new String[0]));
    // main builds its own frame, so the lc shown in setup is excluded.
    JFrame frame = window(JFrame.class, f -> f != lc && "WebPage Links Checker".equals(f.getTitle()));
    List<String> menus = new ArrayList<>();
    for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
      menus.add(frame.getJMenuBar().getMenu(i).getText());
    }
    assertEquals(List.of("File", "Link", "Mail"), menus);
    assertEquals("New page", ((LinkChecker) frame).rootNode.toString());
  }

  @Test
  void openPageLoadsTheSourceAndReplacesTheLast() throws Exception {
    StringBuilder big = new StringBuilder("<html><body>\n");
    for (int i = 0; i < 150; i++) big.append("<p>line ").append(i).append("</p>\n");
    pages.put("/big.html", big.toString());
    open(site.substring("http://".length()) + "/big.html");
    assertEquals(big.toString(), lc.txtArea.getText());
    assertEquals(site + "/big.html", lc.rootNode.toString());
    open(site + "/a.html");
    assertEquals(pages.get("/a.html"), lc.txtArea.getText());
    click(lc.fil[0]);
    // Cancelling leaves the previous page in place.
    answer("Enter URL to open page", null, "Cancel");
    idle();
    assertEquals(site + "/a.html", lc.rootNode.toString());
  }

  @Test
  void reopenInBrowserShowsTheCurrentPage() throws Exception {
    click(lc.fil[1]);
    window(LinkChecker.HtmlPanel.class, p -> p.html == null).run();
    open(site + "/a.html");
    click(lc.fil[1]);
    browserShows(site + "/a.html");
  }

  @Test
  void exitSendsTheClosingEvent() throws Exception {
    boolean[] closing = {false};
    lc.addWindowListener(new WindowAdapter() {
      public void windowClosing(WindowEvent e) { closing[0] = true; }
    });
    click(lc.fil[2]);
    idle();
    assertTrue(closing[0]);
  }

  @Test
  void showAllListsEveryLink() throws Exception {
    openAndShow(site);
    // Links appear in source order, relative ones resolved against the site root.
    assertEquals(List.of(site + "/a.html", site + "/missing.html", refused,
        "mailto:owner@example.org", "mailto:web@example.org"), links());
  }

  @Test
  void checkAllListsTheInvalidLinksAndColoursTheTree() throws Exception {
    openAndShow(site + "/a.html");
    click(lc.lnk[1]);
    answer("All links are valid", null, "OK");
    openAndShow(site);
    checkAll("No");
    LinkChecker.BadDialog bad = window(LinkChecker.BadDialog.class, d -> true);
    assertEquals(site + "/missing.html\n" + refused + "\n", bad.badArea.getText());
    // Expected validity per node in tree order: the missing and refused links are invalid, while
    // mailto links stay valid.
    boolean[] valid = {true, false, false, true, true};
    Color[] drawn = new Color[valid.length];
    SwingUtilities.invokeAndWait(() -> {
      for (int i = 0; i < valid.length; i++) {
        // Each node is rendered as a leaf at row i + 1, since the root is row 0; valid links draw
        // yellow and invalid ones red.
        drawn[i] = lc.linkTree.getCellRenderer().getTreeCellRendererComponent(
            lc.linkTree, node(i), false, false, true, i + 1, false).getForeground();
      }
    });
    for (int i = 0; i < valid.length; i++) {
      assertEquals(valid[i] ? Color.yellow : Color.red, drawn[i], links().get(i));
    }
  }

  @Test
  void checkLinkOpensAValidLinkAndReportsAnInvalidOne() throws Exception {
    openTheFirstLink();
    idle();
    assertEquals(pages.get("/a.html"), lc.txtArea.getText());
    select(node(1));
    click(lc.lnk[3]);
    answer("Link is not valid", null, "OK");
    // This single-link prompt says "owner" in lower case, unlike the check-all prompt.
    answer("Send error message to the owner?", null, "No");
    idle();
    // A link found invalid on its own is recorded in badLink.
    assertTrue(lc.badLink.contains(link(1)));
    select(null);
    click(lc.lnk[2]);
    answer("Select the link", null, "OK");
  }

  @Test
  void reopenLinkInBrowserShowsTheOpenedLinkAndRefusesOthers() throws Exception {
    openTheFirstLink();
    // With nothing selected, the first press shows the link just opened and the next asks for a
    // selection.
    select(null);
    click(lc.lnk[4]);
    browserShows(site + "/a.html");
    click(lc.lnk[4]);
    answer("Select the link", null, "OK");
    // Node 2 is the refused image: unchecked at first, invalid once check-all has run.
    select(node(2));
    click(lc.lnk[4]);
    answer("Link is not checked", null, "OK");
    checkAll("No");
    select(node(2));
    click(lc.lnk[4]);
    answer("Link is not valid", null, "OK");
  }

  @Test
  void getAddressListsTheMailtoAddresses() throws Exception {
    openAndShow(site);
    click(lc.mail[0]);
    LinkChecker.MailDialog dlg = window(LinkChecker.MailDialog.class, d -> true);
    // Addresses come from the mailto links, one per line, without the scheme.
    assertEquals("owner@example.org\nweb@example.org\n", dlg.mailArea.getText());
  }

  @Test
  void sendMailReportsTheBadLinksOnce() throws Exception {
    click(lc.mail[1]);
    answer("Sorry, all links are valid", null, "OK");
    openAndShow(site);
    checkAll("Yes");
    mail("localhost", "me@example.org", "owner@example.org");
    answer("Message sent to the recipient", null, "OK");
    MimeMessage[] got = smtp.getReceivedMessages();
    assertEquals(1, got.length);
    assertEquals("Invalid links", got[0].getSubject());
    assertEquals("me@example.org", got[0].getFrom()[0].toString());
    assertEquals("owner@example.org", got[0].getHeader("To")[0]);
    // Line ends are stripped of CR, because SMTP sends CRLF.
    assertEquals("On the following WebPage:\n" + site + "\nyou have invalid links:\n"
        + site + "/missing.html\n" + refused, GreenMailUtil.getBody(got[0]).replace("\r", ""));
    click(lc.mail[1]);
    answer("Sorry, the Owner has already been notified", null, "OK");
  }

  // ---- rules the jobs rest on ----

  @Test
  void showAllResolvesRelativeLinksAgainstThePage() throws Exception {
    for (String page : List.of("/r", "/r/")) {
      // lastIndexOf gives 0 for "/r", so dir is "/", and 2 for "/r/", so dir is "/r/"; the
      // backslash is expected as a slash.
      String dir = page.substring(0, page.lastIndexOf('/') + 1);
      openAndShow(site + page);
      assertEquals(List.of(site + "/abs.html", site + dir + "rel.html", site + dir + "sub/x.html",
          "http://example.org/x", "mailto:me@example.org", site + dir + "q.html",
          site + dir + "u.html", site + dir + "pic.gif"), links());
    }
  }

  @Test
  void checkFindsMissingRefusedAndErrorPagesAndKeepsOtherLinks() {
    String[] address = {site + "/a.html", site + "/missing.html", refused, site + "/gone.html",
        site + "/plain.txt", "mailto:me@example.org", "mailto:me@example.org"};
    // Each before value is the starting isValid: 404, refused and error-heading pages turn false,
    // plain.txt stays true, and the last mailto starts false and stays false.
    boolean[] before = {true, true, true, true, true, true, false};
    boolean[] after = {true, false, false, false, true, true, false};
    for (int i = 0; i < address.length; i++) {
      LinkChecker.LinkObj l = lc.new LinkObj(address[i], before[i], false, 0);
      // run is called directly, so each check finishes on the test thread before its assertion.
      lc.new CheckLink(l).run();
      assertEquals(after[i], l.isValid, address[i]);
    }
  }

  @Test
  void openPageErrorsKeepTheCurrentPage() throws Exception {
    open(site + "/a.html");
    click(lc.fil[0]);
    answer("Enter URL to open page", site + "/plain.txt", "OK");
    // A text/plain page is refused and a closed port gives a read error, and neither replaces the
    // open page.
    answer("This is not HTML document", null, "OK");
    click(lc.fil[0]);
    answer("Enter URL to open page", refused, "OK");
    answer("Can not read from this URL", null, "OK");
    assertEquals(pages.get("/a.html"), lc.txtArea.getText());
    assertEquals(site + "/a.html", lc.rootNode.toString());
  }

  @Test
  void cancelledMailSendsNothingAndOffersTheLinksAgain() throws Exception {
    openAndShow(site);
    checkAll("No");
    click(lc.mail[1]);
    // Cancelling the mailhost ends the send; cancelling the recipient also sends nothing.
    answer("Enter mailhost for your computer", null, "Cancel");
    click(lc.mail[1]);
    mail("localhost", "me@example.org", null);
    idle();
    assertEquals(0, smtp.getReceivedMessages().length);
    click(lc.mail[1]);
    // The third send is not asked for mailhost or sender and still reports the bad links.
    mail(null, null, "owner@example.org");
    answer("Message sent to the recipient", null, "OK");
    assertTrue(GreenMailUtil.getBody(smtp.getReceivedMessages()[0]).contains(site + "/missing.html"));
  }
}
