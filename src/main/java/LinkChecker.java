/*
 * A Swing tool that fetches a web page, lists the links in its HTML source as a tree, checks
 * whether those links work, and can mail a page owner about broken ones. Open Page runs an
 * OpenThread that puts the page source into the text area. Show All splits that source into tags
 * and adds one tree child per link, resolved against webPage. Check All and Check Link run
 * CheckLink threads that set isValid on each LinkObj, and invalid links collect in badLink.
 * sendMail reports links whose ownerNotices is still 0, and threadCase and selectLink carry
 * results from one step to the next, so pages must be opened before their links are shown or
 * checked.
 */
import javax.swing.ImageIcon;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.StringTokenizer;
import java.util.Vector;

public class LinkChecker extends JFrame {

 /**
  * Handles Open Page by asking for an address and fetching it on an OpenThread while this method
  * waits on join. It then either adopts the page as the new root or reports the error code that
  * the thread left in threadCase.
  */
 class OpenL implements ActionListener {

  public void actionPerformed(ActionEvent e) {

   String page = JOptionPane.showInputDialog(null, 
                          "Enter URL to open page",
                          "Input", JOptionPane.QUESTION_MESSAGE);
   repaint();
   treeModel.reload(rootNode);
   if (page == null) return;
   if (!page.regionMatches(true, 0, "http", 0, 4)) {
    page = "http://" + page;
   }
   // OpenThread writes threadCase only on failure, so the value is reset here and a 0 after join
   // means success.
   threadCase = 0;
   Thread t = new OpenThread(LinkChecker.this, page);
   t.start();
   try {
    t.join();
   }
   catch (InterruptedException ie) {
    threadCase = 5;
   }
   String mess;
   switch (threadCase) {
    case 1:
    mess = "Invalid URL";
    break; 
    case 2:
    mess = "Can not open this URL";
    break;
    case 3:
    mess = "This is not HTML document";
    break;
    case 4:
    mess = "Can not read from this URL";
    break;
    case 5:
    mess = "Error transferring data";
    break;
    // On success the root link takes the new address, and old bad links and tree children are
    // dropped because they belong to the previous page; OpenThread has already filled the text
    // area.
    default:
    webPage = page;
    if (!badLink.isEmpty()) badLink.removeAllElements();
    rootLink.changeAddress(webPage);
    rootNode.removeAllChildren();
    treeModel.reload(rootNode);
    repaint();
    return;
   }
   JOptionPane.showMessageDialog(null, mess, "Error",
                           JOptionPane.ERROR_MESSAGE);
   repaint();
   treeModel.reload(rootNode);
  } 
 }
 /**
  * Shows webPage rendered in a new HtmlPanel window and loads it on its own thread; before any
  * page is opened webPage is "New page", which new URL rejects, so the window stays empty.
  */
 class BrowseL implements ActionListener {

  public void actionPerformed(ActionEvent e) {

   HtmlPanel panel = new HtmlPanel(LinkChecker.this, webPage);
   panel.setSize(800, 400);
   panel.setVisible(true);
   Thread t = new Thread(panel);
   t.start();
  }
 }
 /**
  * Sends WINDOW_CLOSING to the frame so that the listener installed in main ends the program, the
  * same as closing the window.
  */
 class ExitL implements ActionListener {

  public void actionPerformed(ActionEvent e) {

   LinkChecker.this.dispatchEvent(new WindowEvent(LinkChecker.this, 
                                            WindowEvent.WINDOW_CLOSING));
  }
 }
 /**
  * Scans the page source in the text area for link attributes and adds one tree child per link
  * under the root. Splitting on '<' and '>' makes each token either a tag body or the text between
  * tags.
  */
 class ShowL implements ActionListener {

  public void actionPerformed(ActionEvent e) {

   String txt = txtArea.getText();
   StringTokenizer st = new StringTokenizer(txt, tagTok);
   int ll, ls, ni = 0;
   LinkObj lo = rootLink;
   String link;
   DefaultMutableTreeNode nd = rootNode;

   while ( st.hasMoreTokens() ) {
    String tag = st.nextToken();
    // Attribute tokens are tried in linkTok order and the loop breaks on the first match, so a tag
    // gives at most one link; a tag with both href= and src= yields only its href value.
    for (int i=0; i<linkTok.length; i++) {
     ll = tag.indexOf(linkTok[i].stringTok);
     if (ll<0) continue;
     // The value opens with a double or single quote right after '=', or is unquoted and then ends
     // at the next blank or at the end of the tag.
     String quote = tag.startsWith("'", ll+linkTok[i].delta-1) ? "'" : "\"";
     // delta is the token length plus one, so ll+delta-1 is the character after '=' and ll+delta
     // is the first character inside a quote. For the tag a href="x.html", ll is 2, the quote sits
     // at 7, ls is 14, and substring(8,14) gives x.html.
     ls = tag.indexOf(quote, ll+linkTok[i].delta);
     if (!tag.startsWith(quote, ll+linkTok[i].delta-1)) {
      // An unquoted value runs from just after '=' to the first whitespace, so a href=x.html
      // target=_top gives x.html; the limit -1 keeps element 0 even when nothing follows.
      link = tag.substring(ll+linkTok[i].delta-1).split("\\s", -1)[0];
     } else if (ls<=ll || ls<=0) {
      // no closing quote in this tag: the link runs on into the next token
      String partTag = tag.substring(ll+linkTok[i].delta);
      link = partTag + "<" + st.nextToken() + ">";
     } else {
      link = tag.substring(ll+linkTok[i].delta, ls);
     }
     // Backslashes become forward slashes so that dir\page.html resolves like dir/page.html.
     if (link.indexOf('\\') >= 0) {
      link = link.replace('\\', '/');
     }
     // relative link: resolved against the page address, as a browser does
     if (link.indexOf(":")<0) {
      try {
       link = new URL(new URL(webPage), link).toString();
      } catch (MalformedURLException mue) {
       // Plain concatenation is used when webPage itself is not a URL, as with the initial "New
       // page".
       link = webPage + link;
      }
     }
     // New links start valid, unchecked and unreported, so they render yellow until a check says
     // otherwise.
     lo = new LinkObj(link, true, false, 0);
     nd = new DefaultMutableTreeNode(lo);
     // Children already under the root stay; ni starts at 0, so each new link is inserted ahead of
     // them, in source order.
     treeModel.insertNodeInto(nd, rootNode, ni++);
     break;
    }
   }
   treeModel.reload(rootNode);
   repaint();
  }
 }
 /**
  * Checks every child link at once with one CheckLink thread each and waits for all of them. It
  * then reports the result and offers to mail the owner about links not yet reported.
  */
 class AllL implements ActionListener {

  public void actionPerformed(ActionEvent e) {

   String[] mess = new String[4];
   mess[0] = "All links are valid";
   mess[1] = "Invalid links were found";
   mess[2] = "Send error message to the Owner?";
   mess[3] = "Sorry, the Owner has already been notified";
   int i, j, k;

   int N = rootNode.getChildCount();
   LinkObj[] link = new LinkObj[N];
   DefaultMutableTreeNode[] node = new DefaultMutableTreeNode[N];
   CheckLink[] chk = new CheckLink[N];
   Thread[] t = new Thread[N];
   // Starting every thread before joining any lets the fetches overlap, so the wait is about that
   // of the slowest link.
   for (i=0; i<N; i++) {
    node[i] = (DefaultMutableTreeNode) rootNode.getChildAt(i);
    link[i] = (LinkObj) node[i].getUserObject();
    chk[i] = new CheckLink(link[i]);
    t[i] = new Thread(chk[i]);
    t[i].start();
   }
   for (i=0; i<N; i++) {
    try {
     t[i].join();
    }
    catch (InterruptedException ie) {
     // An interrupted wait counts that link as invalid.
     link[i].isValid = false;
    }
   }
   // Links are marked checked after the joins, so Check Link later reuses these results instead of
   // fetching again.
   for (i=0; i<N; i++) link[i].isChecked = true;
   k = 0;
   for (i=0; i<N; i++) {
    if (!link[i].isValid) k++;
   }
   if (k == 0) {
    JOptionPane.showMessageDialog(null, mess[0], "",
                       JOptionPane.INFORMATION_MESSAGE);
    repaint();
    treeModel.reload(rootNode);
    return;
   } else {
    JOptionPane.showMessageDialog(null, mess[1],
                       "Error", JOptionPane.ERROR_MESSAGE);
    repaint();
    treeModel.reload(rootNode);
   }
   String invalidLinks = "";
   for (i=0; i<N; i++) {
    if (!link[i].isValid) {
     // LinkObj does not override equals, so contains compares object identity, and a link found
     // invalid on repeated runs is stored only once.
     if (!badLink.contains(link[i])) badLink.addElement(link[i]);
     invalidLinks += link[i].toString() + "\n";
    }
   }
   // The dialog is non-modal, so show returns at once and the confirm question appears while the
   // list is still open.
   BadDialog dlg = new BadDialog(LinkChecker.this, parentFrame, invalidLinks);
   dlg.setLocation(dim.width/4, dim.height/4);
   dlg.show();
   i = JOptionPane.showConfirmDialog(null, mess[2], "",
                       JOptionPane.YES_NO_OPTION);
   repaint();
   treeModel.reload(rootNode);
   if (i == JOptionPane.YES_OPTION) {
    // The count covers all of badLink, including links found invalid by earlier checks of the same
    // page.
    k = badLink.size();
    LinkObj[] invLink = new LinkObj[k];
    k = 0;
    for (j=0; j<invLink.length; j++) {
     invLink[j] = (LinkObj) badLink.elementAt(j);
     // ownerNotices 0 means the owner has not yet been told about this link.
     if (invLink[j].ownerNotices == 0) k++;
    }
    if (k == 0) {
     JOptionPane.showMessageDialog(null, mess[3], "",
                       JOptionPane.ERROR_MESSAGE);
     repaint();
     treeModel.reload(rootNode);
     return;
    }
    String[] invalidUrls = new String[k];
    k = 0;
    for (j=0; j<invLink.length; j++) {
     // ownerNotices is only ever 0 or 1 here, so this selects exactly the k links counted above.
     if (invLink[j].ownerNotices <= 0) {
      invalidUrls[k++] = invLink[j].toString();
     }
    }
    boolean sent = sendMail(invalidUrls);
    if (sent) {
     // After a successful send each unreported link is marked 1, so later sends skip it.
     for (j=0; j<invLink.length; j++) {
      if (invLink[j].ownerNotices == 0) {
       invLink[j].ownerNotices = 1;
       badLink.removeElementAt(j);
       badLink.insertElementAt(invLink[j], j);
      }
     }
    }
   }
  }
 }
 /**
  * Checks the selected tree link, fetching it only if it has not been checked yet. A valid link
  * can then be loaded into the text area, while an invalid one is offered for reporting once and
  * recorded in badLink. Both Check Link and Open Link run this.
  */
 class CheckL implements ActionListener {

  public void actionPerformed(ActionEvent e) {

   String[] mess = new String[5];
   mess[0] = "Error transferring data";
   mess[1] = "Link is OK. Do you want to open it?";
   mess[2] = "Link is not valid";
   mess[3] = "Send error message to the owner?";
   mess[4] = "Select the link";

   // selectLink is set again only when the link's page loads, so Reopen in Browser then shows that
   // page.
   selectLink = null;
   DefaultMutableTreeNode node = getSelectedNode();
   // The root holds the page itself rather than a link, so selecting it is treated like no
   // selection.
   if (node == null || node == rootNode) {
    JOptionPane.showMessageDialog(null, mess[4],
                          "Error", JOptionPane.ERROR_MESSAGE);
    repaint();
    treeModel.reload(rootNode);
    return;
   }
   LinkObj link = (LinkObj) node.getUserObject();
   // A link in badLink is known to be invalid and is reported without fetching.
   if (badLink.contains(link)) {
    JOptionPane.showMessageDialog(null, mess[2],
                          "Error", JOptionPane.ERROR_MESSAGE);
    repaint();
    treeModel.reload(rootNode);
    return;
   }
   CheckLink chk = new CheckLink(link);
   // CheckLink leaves isValid unchanged for non-http addresses and non-HTML content, so such links
   // keep their initial valid state.
   if (!link.isChecked) {
    Thread t = new Thread(chk);
    t.start();
    try {
     t.join();
    }
    catch (InterruptedException ie) {
     JOptionPane.showMessageDialog(null, mess[0],
                           "Error", JOptionPane.ERROR_MESSAGE);
     repaint();
     treeModel.reload(rootNode);
     return;
    }
    link.isChecked = true;
   }
   if (link.isValid) {
    int res = JOptionPane.showConfirmDialog(null, mess[1], "",
                          JOptionPane.YES_NO_OPTION);
    repaint();
    treeModel.reload(rootNode);
    if (res == JOptionPane.NO_OPTION) {
     repaint();
     treeModel.reload(rootNode);
    } else {
     // Loading the link replaces the text area through OpenThread, but webPage and the tree stay
     // as they were.
     String openPage = link.toString();
     threadCase = 0;
     Thread t = new OpenThread(LinkChecker.this, openPage);
     t.start();
     try {
      t.join();
     }
     catch (InterruptedException ie) {
      threadCase = 5;
     }
     // Codes 1, 2, 4 and 5 give the same transfer message, and only code 3 gets its own text.
     switch (threadCase) {
      case 1:
      case 2:
      mess[0] = "Error transferring data";
      break;
      case 3:
      mess[0] = "This is not HTML document";
      break;
      case 4:
      case 5:
      mess[0] = "Error transferring data";
      break;
      default:
      // Success returns without a dialog, leaving selectLink for the browser item.
      selectLink = link.toString();
      return;
     }
     JOptionPane.showMessageDialog(null, mess[0] ,
                           "Error", JOptionPane.ERROR_MESSAGE);
     repaint();
     treeModel.reload(rootNode);
    }
   } else {
    JOptionPane.showMessageDialog(null, mess[2],
                          "Error", JOptionPane.ERROR_MESSAGE);
    repaint();
    treeModel.reload(rootNode);
    // The question is asked only while the link is unreported, and the link joins badLink whatever
    // the answer, so the next check of it stops at the badLink test above.
    if (link.ownerNotices == 0) {
     int res = JOptionPane.showConfirmDialog(null, mess[3], "",
                          JOptionPane.YES_NO_OPTION);
     repaint();
     treeModel.reload(rootNode);
     if (res == JOptionPane.YES_OPTION) {
      String[] invalidLinks = new String[1];
      invalidLinks[0] = link.toString();
      boolean sent = sendMail(invalidLinks);
      if (sent) link.ownerNotices = 1;
     }
     badLink.addElement(link);
    }
   }
  }
 }
 /**
  * Opens a page in an HtmlPanel. This is the page Check Link just loaded if selectLink is set, and
  * otherwise the selected link, which must be checked and not in badLink. selectLink is cleared
  * after use, so it opens only once.
  */
 class BrowseLL implements ActionListener {
  public void actionPerformed(ActionEvent e) {

   String mess[] = new String[3];
   mess[0] = "Select the link";
   mess[1] = "Link is not valid";
   mess[2] = "Link is not checked";
   if (selectLink != null) {
    HtmlPanel panel = new HtmlPanel(LinkChecker.this, selectLink);
    panel.setSize(800, 400);
    panel.setVisible(true);
    Thread t = new Thread(panel);
    t.start();
    selectLink = null;
    return;
   }
   DefaultMutableTreeNode node = getSelectedNode();
   if (node == null || node == rootNode) {
    JOptionPane.showMessageDialog(null, mess[0],
                          "Error", JOptionPane.ERROR_MESSAGE);
    repaint();
    treeModel.reload(rootNode);
    return;
   }
   LinkObj link = (LinkObj) node.getUserObject();
   if (badLink.contains(link)) {
    JOptionPane.showMessageDialog(null, mess[1],
                          "Error", JOptionPane.ERROR_MESSAGE);
    repaint();
    treeModel.reload(rootNode);
    return;
   }
   if (!link.isChecked) {
    JOptionPane.showMessageDialog(null, mess[2],
                          "Error", JOptionPane.ERROR_MESSAGE);
    repaint();
    treeModel.reload(rootNode);
    return;
   }
   HtmlPanel panel = new HtmlPanel(LinkChecker.this, link.toString());
   panel.setSize(800, 400);
   panel.setVisible(true);
   Thread t = new Thread(panel);
   t.start();
   selectLink = null;
  }
 }
 /**
  * Collects the text after "mailto:" in every tree link, one per line, and shows it in a non-modal
  * MailDialog; mailto:x gives x.
  */
 class AddrL implements ActionListener {

  public void actionPerformed(ActionEvent e) {

   int N = rootNode.getChildCount();
   LinkObj[] link = new LinkObj[N];
   DefaultMutableTreeNode[] node = new DefaultMutableTreeNode[N];
   for (int i=0; i<N; i++) {
    node[i] = (DefaultMutableTreeNode) rootNode.getChildAt(i);
    link[i] = (LinkObj) node[i].getUserObject();
   }
   String mailAddr = "";
   int posMail;
   for (int i=0; i<N; i++) {
    String tag = link[i].toString();
    if ((posMail = tag.indexOf("mailto:")) >= 0) {
     // Adding 7 skips the seven characters of "mailto:".
     mailAddr += tag.substring(posMail+7) + "\n";
    }
   }
   MailDialog dlg = new MailDialog(LinkChecker.this, parentFrame, mailAddr);
   dlg.setLocation(dim.width/2, dim.height/2);
   dlg.show();
  }
 }
 /**
  * Mails the owner about the links in badLink that are not yet reported, without checking anything
  * again.
  */
 class SendL implements ActionListener {

  public void actionPerformed(ActionEvent e) {

   String[] mess = new String[2];
   mess[0] = "Sorry, all links are valid";
   mess[1] = "Sorry, the Owner has already been notified";
   if (badLink.isEmpty()) {
    JOptionPane.showMessageDialog(null, mess[0], "",
                          JOptionPane.ERROR_MESSAGE);
    repaint();
    treeModel.reload(rootNode);
    return;
   }
   int k = badLink.size();
   LinkObj[] invLink = new LinkObj[k];
   k = 0;
   for (int j=0; j<invLink.length; j++) {
    invLink[j] = (LinkObj) badLink.elementAt(j);
    if (invLink[j].ownerNotices == 0) k++;
   }
   if (k == 0) {
    JOptionPane.showMessageDialog(null, mess[1], "",
                          JOptionPane.ERROR_MESSAGE);
    repaint();
    treeModel.reload(rootNode);
    return;
   }
   String[] invalidUrls = new String[k];
   k = 0;
   for (int j=0; j<invLink.length; j++) {
    if (invLink[j].ownerNotices <= 0) {
     invalidUrls[k++] = invLink[j].toString();
    }
   }
   boolean sent = sendMail(invalidUrls);
   if (sent) {
    for (int j=0; j<invLink.length; j++) {
     if (invLink[j].ownerNotices == 0) {
      invLink[j].ownerNotices = 1;
      badLink.removeElementAt(j);
      badLink.insertElementAt(invLink[j], j);
     }
    }
   }
  }
 }
 /**
  * Sets the frame size and anchors the dialogs: 800 by 480 puts BadDialog at 200,120 and
  * MailDialog at 400,240.
  */
 public static Dimension dim = new Dimension(800, 480);
 static final int port = 80;
 /**
  * These are the delimiter characters for StringTokenizer, so each '<' and '>' ends a token.
  */
 static final String tagTok = "<>";
 // result of the last OpenThread run: 0 on success, otherwise an error code
 static int threadCase;
 /**
  * Holds the base for resolving relative links and the page named in mails; it stays "New page"
  * until a page opens.
  */
 String webPage = "New page";
 /**
  * These are asked for on the first send and kept for the rest of the session.
  */
 String mailHost, mailFrom;
 String selectLink;
 /**
  * Each delta is the token length plus one. The matching is case-sensitive, so only all-upper or
  * all-lower attribute names are found.
  */
 LinkTok[] linkTok = {new LinkTok("HREF=", 6),
              new LinkTok("href=", 6),
              new LinkTok("SRC=", 5),
              new LinkTok("src=", 5),
              new LinkTok("ACTION=", 8),
              new LinkTok("action=", 8) };
 /**
  * Holds the LinkObj entries known to be invalid; it is emptied whenever a new page opens.
  */
 Vector badLink = new Vector();
 Vector mailTo = new Vector();
 LinkTree linkTree;
 DefaultTreeModel treeModel;
 /**
  * The root is created valid and checked so that it renders yellow, and its address changes in
  * place through changeAddress.
  */
 LinkObj rootLink = new LinkObj(webPage, true, true, 0);
 DefaultMutableTreeNode rootNode = 
        new DefaultMutableTreeNode(rootLink);
 JFrame parentFrame;
 JLabel statLabel = new JLabel("Status Bar", JLabel.LEFT);
 JTextField statField = new JTextField("", 40);
 /**
  * Holds the fetched page source that Show All reads.
  */
 TextArea txtArea = new TextArea("", 24, 80, TextArea.SCROLLBARS_BOTH);

 JMenuBar menuBar = new JMenuBar();
 JMenu filMenu = new JMenu("File");
 JMenu lnkMenu = new JMenu("Link");
 JMenu mailMenu = new JMenu("Mail");
 JMenuItem[] fil = {new JMenuItem("Open Page"),
            new JMenuItem("Reopen in Browser"),
            new JMenuItem("Exit")};
 JMenuItem[] lnk = {new JMenuItem("Show All"),
            new JMenuItem("Check All"),
            new JMenuItem("Check Link"),
            new JMenuItem("Open Link"),
            new JMenuItem("Reopen in Browser")};
 JMenuItem[] mail = {new JMenuItem("Get Address"),
            new JMenuItem("Send Mail")};

 public static class LinkTreeCellRenderer extends JLabel 
                         implements TreeCellRenderer {
  protected Font defaultFont;
  protected ImageIcon collapsedIcon;
  protected ImageIcon expandedIcon;
  private LinkChecker owner;

  public LinkTreeCellRenderer(LinkChecker lc) {
   owner = lc;
   defaultFont = new Font("SansSerif", Font.PLAIN, 12);
   collapsedIcon = new ImageIcon("collapsed.gif");
   expandedIcon = new ImageIcon("expanded.gif");
  }
  /**
   * Colours each row by isValid, yellow for valid and red for invalid; the icon shows whether the
   * node is expanded, collapsed or a leaf.
   */
  public Component getTreeCellRendererComponent(
   JTree tree, Object value, boolean selected,
   boolean expanded, boolean leaf, int row, boolean hasFocus) {
   
   // The tree hands in its node, whose user object is the link.
   LinkObj lo = (LinkObj) ((DefaultMutableTreeNode) value).getUserObject();
   setText(lo.toString());
   if (expanded) {
    setIcon(expandedIcon);
   } else if (!leaf) {
    setIcon(collapsedIcon);
   } else {
    setIcon(null);
   }
   if (lo.isValid) setForeground(Color.yellow);
   if (!lo.isValid) setForeground(Color.red);
   setFont(defaultFont);
   return this;
  }
 }
 /**
  * Renders each node as its toString, which DefaultMutableTreeNode takes from the link's address.
  */
 static class LinkTree extends JTree {
  private LinkChecker owner;

  LinkTree(LinkChecker lc, DefaultMutableTreeNode tm) {

   super(tm);
   owner = lc;
  }
  public String convertValueToText(Object value,
    boolean selected, boolean expanded,
    boolean leaf, int row, boolean hasFocus) {

   return value.toString();
  }
 }
 /**
  * A non-modal dialog that lists the invalid links, one per line, and closes itself when OK is
  * pressed.
  */
 public static class BadDialog extends Dialog {

  private LinkChecker owner;
  protected Button butOK;
  protected TextArea badArea;

  public BadDialog(LinkChecker lc, Frame parent, String s) {
   super(parent, "Invalid links", false);
   owner = lc;
   setLayout(new BorderLayout(15, 5));
   badArea = new TextArea(s, 5, 40, TextArea.SCROLLBARS_BOTH);
   butOK = new Button("OK");
   ActionListener buttonListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
     dispose();
    }
   };
   butOK.addActionListener(buttonListener);
   add("Center", badArea);
   Container panel = new Panel();
   panel.setLayout(new FlowLayout(FlowLayout.CENTER, 15, 10));
   panel.add(butOK);
   add("South", panel);
   setLocation(dim.width/4, dim.height/4);
   pack();
  }
 }
 /**
  * Loads the address into a read-only editor pane inside a scroll pane; on any failure it prints
  * the exception and leaves html null and the window empty.
  */
 static class HtmlPanel extends JFrame implements Runnable {

  private LinkChecker owner;
  protected JEditorPane html;
  protected URL url;

  public  HtmlPanel(LinkChecker lc, String addr) {
   super();
   owner = lc;
   getContentPane().setLayout(new BorderLayout());
   try {
    url = new URL(addr);
    html = new JEditorPane(url);
    html.setEditable(false);
    JScrollPane sp = new JScrollPane();
    JViewport port = sp.getViewport();
    port.add(html);
    port.setBackingStoreEnabled(true);
    getContentPane().add(sp, "Center");
   }
   catch (Exception e) {
    System.out.println(e);
   }
  }
  /**
   * Runs on its own thread, created by the caller after the window is shown.
   */
  public void run() {

   // The constructor leaves html null when the address could not be loaded.
   if (html == null) return;
   html.getDocument();
   try {
    html.setPage(url);
   }
   catch (Exception e) {
    System.out.println(e);
   }
  }
 }
 /**
  * A non-modal dialog that lists the collected mail addresses and closes itself when OK is
  * pressed.
  */
 public static class MailDialog extends Dialog {

  private LinkChecker owner;
  protected Button butOK;
  protected TextArea mailArea;

  public MailDialog(LinkChecker lc, Frame parent, String s) {
   super(parent, "Mail addresses", false);
   owner = lc;
   setLayout(new BorderLayout(15, 5));
   mailArea = new TextArea(s, 3, 40, TextArea.SCROLLBARS_BOTH);
   butOK = new Button("OK");
   ActionListener buttonListener = new ActionListener() {
    public void actionPerformed(ActionEvent e) {
     dispose();
    }
   };
   butOK.addActionListener(buttonListener);
   add("Center", mailArea);
   Container panel = new Panel();
   panel.setLayout(new FlowLayout(FlowLayout.CENTER, 15, 10));
   panel.add(butOK);
   add("South", panel);
   setLocation(dim.width/2, dim.height/2);
   pack();
  }
 }
 /**
  * Pairs an attribute token with its delta, the offset from the token start to the first character
  * inside a quoted value: "href=" has 5 characters and delta 6.
  */
 static class LinkTok {
  String stringTok;
  int delta;
  LinkTok(String ls, int di) {
   stringTok = ls;
   delta = di;
  }
 }
 /**
  * Sets the link valid first and treats non-HTML content as valid. Before reading, it checks the
  * content type, then reads the whole HTML body for error phrases.
  */
 class CheckAll implements Runnable {
  LinkObj link;

  CheckAll(LinkObj l) {
   link = l;
  }
  public void run() {

   URL url;
   URLConnection uc;
   BufferedReader br;
   String inputLine;

   link.isValid = true;
   String addr = link.toString();
   if (!addr.startsWith("http")) return;
   try {
    url = new URL(addr);
   } catch (Exception e) {
    link.isValid = false;
    return;
   }
   synchronized(url) {
    try {
     uc = url.openConnection();
     uc.setUseCaches(false);
    } catch (Exception e) {
     link.isValid = false;
     return;
    }
    if (uc.getContentType().split(";")[0].trim().compareTo("text/html") != 0) return;
    try {
     br = new BufferedReader(new InputStreamReader(
                  uc.getInputStream()));
    }
    catch (Exception e) {
     link.isValid = false;
     return;
    }

    // a server error page marks the link as invalid
    while (true) {
     String iLine;
     try {
      inputLine = br.readLine();
      if (inputLine == null) return;
      iLine = inputLine.toLowerCase();
      if (iLine.indexOf("file not found")>=0) {
       link.isValid = false;
       return;
      }
      if (iLine.indexOf("access forbidden")>=0) {
       link.isValid = false;
       return;
      }
      if (iLine.indexOf("access denied")>=0) {
       link.isValid = false;
       return;
      }
     }
     catch (Exception e) {
      link.isValid = false;
      return;
     }
    }
   }
  }
 }
 /**
  * Sets isValid false when the address is malformed, the connection or stream fails, or an error
  * phrase appears in the first lines; otherwise it leaves isValid as it was. Non-http addresses
  * such as mailto are returned untouched.
  */
 class CheckLink implements Runnable {
  LinkObj link;

  CheckLink(LinkObj l) {
   link = l;
  }
  public void run() {

   URL url;
   URLConnection uc;
   BufferedReader br;
   String inputLine;

   String addr = link.toString();
   if (!addr.startsWith("http")) return;
   try {
    url = new URL(addr);
   } catch (Exception e) {
    link.isValid = false;
    return;
   }
   synchronized(url) {
    try {
     uc = url.openConnection();
     uc.setUseCaches(false);
    } catch (Exception e) {
     link.isValid = false;
     return;
    }
    try {
     br = new BufferedReader(new InputStreamReader(
                  uc.getInputStream()));
    }
    catch (Exception e) {
     link.isValid = false;
     return;
    }
    // The type must be "text/html", with or without parameters such as a charset. Any other type
    // returns with the link left as it was.
    if (uc.getContentType().split(";")[0].trim().compareTo("text/html") != 0) return;

    // only the first lines are scanned for a server error page
    for (int i=0; i< 20; i++) {
     String iLine;
     try {
      inputLine = br.readLine();
      if (inputLine == null) return;
      iLine = inputLine.toLowerCase();
      if (iLine.indexOf("file not found")>=0) {
       link.isValid = false;
       return;
      }
      if (iLine.indexOf("access forbidden")>=0) {
       link.isValid = false;
       return;
      }
      if (iLine.indexOf("access denied")>=0) {
       link.isValid = false;
       return;
      }
     }
     catch (Exception e) {
      link.isValid = false;
      return;
     }
    }
   }
  }
 }
 /**
  * ownerNotices 0 means the owner has not been notified. A sent mail sets it to 1.
  */
 class LinkObj {
  String linkAddr;
  /**
   * CheckLink threads write this field, and the event thread reads it after join.
   */
  boolean isValid;
  boolean isChecked;
  int ownerNotices;

  LinkObj(String addr, boolean valid, boolean checked, int notices) {
   linkAddr = addr;
   isValid = valid;
   isChecked = checked;
   ownerNotices = notices;
  }
  /**
   * Changes the address in place so that the root keeps the same object and tree node.
   */
  void changeAddress(String s) {
   linkAddr = s;
  }
  public String toString() {
   return linkAddr;
  }
 }
 /**
  * Reads a page's HTML source into the owner's text area. On failure it sets threadCase: 1 for a
  * malformed address, 2 for a failed connection, 4 for a failed stream, 3 for non-HTML content and
  * 5 for a read error.
  */
 static class OpenThread extends Thread {
  private LinkChecker owner;
  protected String page;

  OpenThread(LinkChecker lc, String s) {

   owner = lc;
   page = s;
  }
  public void run() {

   URL url;
   URLConnection uc;
   BufferedReader br;
   String inputLine;

   try {
    url = new URL(page);
   } catch (Exception e) {
    threadCase = 1;
    return;
   }
   try {
    uc = url.openConnection();
    uc.setUseCaches(false);
   } catch (Exception e) {
    threadCase = 2;
    return;
   }
   try {
    br = new BufferedReader(new InputStreamReader(
                  uc.getInputStream()));
   }
   catch (Exception e) {
    threadCase = 4;
    return;
   }
   // Only the media type before ';' counts, so "text/html; charset=utf-8" is accepted.
   if (uc.getContentType().split(";")[0].trim().compareTo("text/html") != 0) {
    threadCase = 3;
    try {
     br.close();
    } catch (IOException e) {}
    return;
   }
   StringBuffer text = new StringBuffer();
   while (true) {
    try {
     inputLine = br.readLine();
     // The whole source replaces whatever the area held, set once so that it is painted at once.
     if (inputLine == null) {
      br.close();
      owner.txtArea.setText(text.toString());
      return;
     }
     // Lines are collected in order, each with its newline restored.
     text.append(inputLine + "\n");
    }
    catch (IOException e) {
     threadCase = 5;
     return;
    }
   }
  }
 }
 /**
  * Builds the menus, wires each item to its listener, and puts the link tree and the source area
  * side by side.
  */
 public LinkChecker() {

  parentFrame = this;
  setTitle("WebPage Links Checker");

  for (int i=0; i<fil.length; i++) filMenu.add(fil[i]);
  for (int i=0; i<lnk.length; i++) lnkMenu.add(lnk[i]);
  for (int i=0; i<mail.length; i++) mailMenu.add(mail[i]);

  fil[0].addActionListener(new OpenL());
  fil[1].addActionListener(new BrowseL());
  fil[2].addActionListener(new ExitL());
  lnk[0].addActionListener(new ShowL());
  lnk[1].addActionListener(new AllL());
  // Check Link and Open Link both run a CheckL, so opening a link always passes through the check.
  lnk[2].addActionListener(new CheckL());
  lnk[3].addActionListener(new CheckL());
  lnk[4].addActionListener(new BrowseLL());
  mail[0].addActionListener(new AddrL());
  mail[1].addActionListener(new SendL());

  menuBar.add(filMenu);
  menuBar.add(lnkMenu);
  menuBar.add(mailMenu);
  setJMenuBar(menuBar);

  getContentPane().setLayout(new GridLayout(1,2));

  linkTree = new LinkTree(this, rootNode);
  // The JTree built on the root node creates a DefaultTreeModel, and every reload and insert in
  // this class goes through it.
  treeModel = (DefaultTreeModel) linkTree.getModel();
  linkTree.setCellRenderer(new LinkTreeCellRenderer(this));
  JScrollPane jp = new JScrollPane(linkTree);
  getContentPane().add(jp);
  txtArea.setEditable(false);
  getContentPane().add(txtArea);
 }
 /**
  * Asks for the mail host and sender once, and for a recipient on every call, then writes a
  * message listing the invalid links. It returns true only when the whole message was written, so
  * callers mark links reported only then.
  */
 boolean sendMail(String[] invalidLinks) {

  String[] mess = new String[2];
  mess[0] = "Message sent to the recipient";
  mess[1] = "Error sending message";

  // Cancelling leaves mailHost null, so the question is asked again on the next send.
  if (mailHost == null) {
   mailHost = JOptionPane.showInputDialog(null,
                          "Enter mailhost for your computer",
                          "Input", JOptionPane.QUESTION_MESSAGE);
   repaint();
   treeModel.reload(rootNode);
   if (mailHost == null) return false;
   // The host is stored as the system property mail.host before the mailto connection is opened.
   System.getProperties().put("mail.host", mailHost);
  }
  if (mailFrom == null) {
   mailFrom = JOptionPane.showInputDialog(null,
                          "Enter your e-mail address",
                          "Input", JOptionPane.QUESTION_MESSAGE);
   repaint();
   treeModel.reload(rootNode);
   if (mailFrom == null) return false;
  }
  String mail = JOptionPane.showInputDialog(null,
                          "Enter recipient's e-mail address",
                          "Input", JOptionPane.QUESTION_MESSAGE);
  repaint();
  treeModel.reload(rootNode);
  if (mail == null) return false;

  try {
   // The message goes out through a mailto URL connection: headers, a blank line, then the page
   // address and each link on its own line.
   URL u = new URL("mailto:" + mail);
   URLConnection uc = u.openConnection();
   uc.setDoOutput(true);
   uc.setDoInput(false);
   uc.connect();
   PrintWriter out = new PrintWriter(
    new OutputStreamWriter(uc.getOutputStream()));

   out.println("From: " + mailFrom);
   out.println("To: " + mail);
   out.println("Subject: " + "Invalid links");
   out.println("");
   out.println("On the following WebPage:");
   out.println(webPage);
   out.println("you have invalid links:");
   for (int i=0; i<invalidLinks.length; i++) 
    out.println(invalidLinks[i]);
   out.close();
   JOptionPane.showMessageDialog(null, mess[0], "",
                         JOptionPane.INFORMATION_MESSAGE);
   repaint();
   treeModel.reload(rootNode);
   return true;
  }
  catch (Exception e2) {
   JOptionPane.showMessageDialog(null, mess[1],
                         "Error", JOptionPane.ERROR_MESSAGE);
   repaint();
   treeModel.reload(rootNode);
   return false;
  }
 }
 /**
  * Returns the last node on the selected path, or null when nothing is selected.
  */
 DefaultMutableTreeNode getSelectedNode() {
  TreePath path = linkTree.getSelectionPath();
  if (path != null) {
    return (DefaultMutableTreeNode)path.getLastPathComponent();
  }
  return null;
 }
 /**
  * Creates the frame and installs the closing handler that ExitL also triggers, which ends the
  * program.
  */
 public static void main(String s[]) {

  LinkChecker frame = new LinkChecker();
  frame.addWindowListener(
        new WindowAdapter() {
                public void windowClosing(WindowEvent e) { 
                    System.exit(0); }
     });
  frame.setSize(dim.width, dim.height);
  frame.show();
 }
}
