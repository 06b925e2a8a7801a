/*
 * Boots with the links properties, whose main menu adds Portal and Partner. It checks that each
 * link, and About's licence entry, asks first and on yes requests its path from the local stub
 * server. It also checks how resolveUrl and urlEncode build URLs from property references; Props
 * calls them by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * With jad/links.jad: Portal, Partner and About's licence link ask before their URL, yes
 * requests it and returns to the main menu. And the rules by which /lang records and
 * application properties make those URLs (resolveUrl, urlEncode).
 */
public class LinksTest
{
  @BeforeClass
  public static void boot() throws Exception
  {
    Props.startStub();
    Phone.bootToMainMenu(Props.jad("links"));
  }

  @AfterClass
  public static void stopStub()
  {
    Props.stopStub();
  }

  /**
   * The dialog title must hold the full URL to be opened. Waiting until the stub counts one
   * request for the path shows the URL was fetched before the main menu is checked.
   */
  private static void link(String item, String question, String path)
  {
    Props.select(item);
    assertTrue(Phone.texts(), Phone.texts().startsWith(question));
    assertEquals("http://127.0.0.1:" + Props.port + path, GameCanvas.dialogTitle);
    Phone.key(Phone.SOFT1);
    Phone.waitFor(path, () -> Props.requested(path) == 1);
    assertSame(GameCanvas.mainWidget, GameCanvas.currentWidget);
  }

  @Test
  public void linksRequestTheirUrls()
  {
    assertEquals("New game|Settings|Portal|Partner|Help|Achievements|About|Exit|", Phone.texts());
    link("Portal", "Visit the game portal", "/portal");
    link("Partner", "Visit our partner", "/partner");
    Props.select("About");
    assertEquals("Licence|About this game|", Phone.texts());
    link("Licence", "Read the licence online?", "/licence");
  }

  @Test
  public void urlRules() throws Exception
  {
    String portal = "http://127.0.0.1:" + Props.port + "/portal";
    // records "jad:Name": the property as it is ("disneyURL" is read from partnerURL)
    assertEquals(portal, GameCanvas.portalUrl);
    assertEquals("http://127.0.0.1:" + Props.port + "/partner", GameCanvas.partnerUrl);
    assertNull("no demoURL-en property", GameCanvas.demoUrls[0]);

    assertEquals("http://plain/url", Props.call("resolveUrl", "http://plain/url"));
    assertNull(Props.call("resolveUrl", "jad:NoSuch"));
    // A base joined to an unknown property still gives null.
    assertNull(Props.call("resolveUrl", "jad:NoSuch|http://base/?a=1"));
    // A blank base yields the property alone. A real base gets the property appended as its url
    // parameter, percent-encoded in lowercase hex.
    assertEquals(portal, Props.call("resolveUrl", "jad:portalURL| "));
    assertEquals("http://base/?a=1&url=http%3a%2f%2f127.0.0.1%3a" + Props.port + "%2fportal",
        Props.call("resolveUrl", "jad:portalURL|http://base/?a=1"));
    // The 100 x's make a base of 112 characters; with the encoded property added, the result
    // passes 128, so the plain property comes back.
    String longBase = "http://base/" + new String(new char[100]).replace('\0', 'x');
    assertEquals("past 128 characters: the property", portal, Props.call("resolveUrl", "jad:portalURL|" + longBase));

    // Letters, digits and - _ . stay and space becomes +. Other characters become % with lowercase
    // hex and no leading zero, so tab gives %9, ~ gives %7e and é gives %e9.
    assertEquals("a+Z9-_.%7e%9%2f%e9", Props.call("urlEncode", "a Z9-_.~\t/\u00e9"));
  }
}
