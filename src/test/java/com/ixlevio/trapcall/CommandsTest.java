package com.ixlevio.trapcall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.widget.TextView;

import com.ixlevio.trapcall.host.PhoneRunner;
import com.ixlevio.trapcall.host.WebappServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(PhoneRunner.class)
public class CommandsTest {

	WebappServer server;
	Start start = new Start();

	@Before
	public void launch() throws Exception {
		server = new WebappServer(0, 1, 1);
		start.launch(server.url(), "http://127.0.0.1:9/");
	}

	@After
	public void stop() {
		server.stop();
	}

	/**
	 * Taps a step and returns the last URL the WebView loaded, which is how every callback reaches
	 * the page.
	 */
	String js(String step) throws Exception {
		start.tap(step);
		return shadowOf(start.webView).getLastLoadedUrl();
	}

	/**
	 * Taps a step and takes the next queued activity intent, or null when nothing was started.
	 */
	Intent started(String step) throws Exception {
		start.tap(step);
		return shadowOf(start.app).getNextStartedActivity();
	}

	/**
	 * Gives the newest message under a tag; a tag with no messages makes get(-1) throw.
	 */
	String logged(String tag) {
		return ShadowLog.getLogsForTag(tag).get(ShadowLog.getLogsForTag(tag).size() - 1).msg;
	}

	@Test
	public void ajaxCallsBackWithTheBodyAnd200OrTheErrorAnd0() throws Exception {
		// The post body a%3D1%26b%3Dtwo decodes to a=1&b=two. The reply lists each pair on its own
		// line, escaped as \n inside the quoted string, with status 200.
		assertEquals("javascript: done(\"a=1\\nb=two\\n\", 200);", js("command://executeajax?url=api&post=a%3D1%26b%3Dtwo&callback=done&id=7"));
		start.tap("command://abortajax?id=7");
		assertEquals("ABORT AJAX: 7", logged("DEBUG"));
		// A post that decodes to a malformed escape calls back with status 0 instead of 200.
		assertTrue("a malformed escape", js("command://executeajax?url=api&post=a%3D%25zz&callback=done").endsWith("\", 0);"));
		// With the web app URL moved to port 9 the request fails, which also calls back with
		// status 0.
		start.activity._urlWebapp = "http://127.0.0.1:9/";
		assertTrue(js("command://executeajax?url=api&callback=done").endsWith("\", 0);"));
	}

	@Test
	public void phoneNumbersAndSchemeGoToTheirCallbacks() throws Exception {
		// The line number set in Start.launch as +1 (212) 555-0100 comes back as the digits
		// 12125550100; the voicemail number does likewise.
		assertEquals("javascript: num(\"12125550100\");", js("command://getphonenumber?callback=num"));
		assertEquals("javascript: vm(\"12125550199\");", js("command://getvoicemailnumber?callback=vm"));
		assertEquals("javascript: sch(\"trapcall\");", js("command://geturischeme?callback=sch"));
		((TrapCall.JSInterface) shadowOf(start.webView).getJavascriptInterface("jsinterface")).processCommand("geturischeme", "callback=js");
		start.settle(100);
		assertEquals("javascript: js(\"trapcall\");", shadowOf(start.webView).getLastLoadedUrl());
	}

	@Test
	public void contactsAreCreatedLookedUpAndPicked() throws Exception {
		assertEquals("javascript: cc(true);", js("command://createcontact?callback=cc&firstname=Jane&lastname=Doe&phone=2125550123"));
		// Creating the same contact a second time still answers true.
		assertEquals("javascript: cc(true);", js("command://createcontact?callback=cc&firstname=Jane&lastname=Doe&phone=2125550123"));
		// phone2name finds the contact from a formatted number. The callback gets the name, two
		// empty strings and the digits twice.
		assertEquals("javascript: p2n(\"Jane Doe\", \"\", \"\", \"2125550123\", \"2125550123\");", js("command://phone2name?callback=p2n&phone=212-555-0123"));
		Intent picker = started("command://displaycontacts?callback=picked");
		assertEquals(Intent.ACTION_PICK, picker.getAction());
		// The pick step sends the picker result for the row whose display name matches, and that
		// row's number reaches the callback.
		assertEquals("javascript: picked(\"2125550123\");", js("pick:Jane%20Doe"));

		// Phones, emails and sites are Label~value pairs split by |. Each becomes its own data
		// row, with the label in data3.
		assertEquals("javascript: adv(true);", js("command://createadvancedcontact?callback=adv&firstname=Bob&lastname=Roe"
				+ "&phone=Work~3105550000|Home~3105550001&email=Work~bob@example.com&www=Blog~http://bob.example&notes=Hi&photo=true"));
		Cursor rows = start.app.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[] { "mimetype", "data1", "data3", "data15" },
				"raw_contact_id = 2", null, "_id");
		StringBuilder stored = new StringBuilder();
		while (rows.moveToNext()) {
			// Each row is written as the last path segment of its mimetype, then data1 and data3:
			// its kind, value and label.
			stored.append(rows.getString(0).replaceAll(".*/", "")).append(" ").append(rows.getString(1)).append(" ").append(rows.getString(2)).append(";");
			// A photo row must carry a non-empty blob in data15.
			assertTrue(!rows.getString(0).endsWith("photo") || rows.getBlob(3).length > 0);
		}
		assertEquals("name Bob Roe null;phone_v2 3105550000 Work;phone_v2 3105550001 Home;email_v2 bob@example.com Work;"
				+ "website http://bob.example Blog;note Hi null;photo null null;", stored.toString());
		// A contact with no last name and a single phone pair is also accepted.
		assertEquals("javascript: adv(true);", js("command://createadvancedcontact?callback=adv&firstname=Bob&phone=Cell~3105550001"));

		Intent insert = started("command://addcontact?firstname=Al&lastname=Smith&company=Acme&email=al@example.com&phone=5551234"
				+ "&address=1%20Main&city=Springfield&state=IL&zip=62701");
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		// The insert screen gets the first and last names joined, and address, city, state and zip
		// joined with spaces as the postal extra.
		assertEquals("Al Smith|Acme|al@example.com|5551234|1 Main Springfield IL 62701", insert.getStringExtra("name") + "|" + insert.getStringExtra("company")
				+ "|" + insert.getStringExtra("email") + "|" + insert.getStringExtra("phone") + "|" + insert.getStringExtra("postal"));
	}

	@Test
	public void dialogsShowAndReturnTheInput() throws Exception {
		start.tap("command://popupmessage?title=Hello&message=World&button=OK");
		AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Hello: World", shadowOf(popup).getTitle() + ": " + shadowOf(popup).getMessage());
		// 50% is not a valid escape, and the dialog then shows an empty message.
		start.tap("command://popupmessage?title=Sale&message=50%&button=OK");
		popup = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Sale: ", shadowOf(popup).getTitle() + ": " + shadowOf(popup).getMessage());
		start.tap("command://getinput?field=name&keyboard=text&callback=got&button=Save&cancel=Cancel");
		// type: fills the dialog's first EditText, and press: clicks the button with that label.
		start.tap("type:Jimmy");
		// The callback gets the field, the typed text and false; after Cancel it gets an empty
		// string and true.
		assertEquals("javascript:got(\"name\", \"Jimmy\", false)", js("press:Save"));
		start.tap("command://getinput?field=name&keyboard=phone&callback=got&cancel=Cancel");
		assertEquals("javascript:got(\"name\", \"\", true)", js("press:Cancel"));
		// getphonenumber without a callback shows an Internal Error dialog instead of answering.
		start.tap("command://getphonenumber");
		assertEquals("Internal Error", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
	}

	@Test
	public void headerFooterAndCallbacksReachThePage() throws Exception {
		start.tap("command://displayheader?leftbutton=Back&rightbutton=Edit&title=Calls&callback=hdr");
		assertEquals("visible Calls", start.visible(R.id.layout_header) + " " + ((TextView) start.activity.findViewById(R.id.lblHeaderTitle)).getText());
		// The header callback is wrapped in setTimeout, with 0 for the left button and 1 for the
		// right.
		assertEquals("javascript:setTimeout('hdr(0)', 1)", js("header:0"));
		assertEquals("javascript:setTimeout('hdr(1)', 1)", js("header:1"));

		// badges=2|| holds one badge per button, and badgefooter then sets index 1 to 5. A badge
		// shows as (N) before the title.
		start.tap("command://displayfooter?buttons=Calls|Blacklist|Settings&images=phone|blacklist|gear&badges=2||&callback=tab");
		start.tap("command://badgefooter?index=1&badge=5");
		start.tap("menu");
		assertEquals("(2) Calls|(5) Blacklist|Settings", start.menu.getItem(0).getTitle() + "|" + start.menu.getItem(1).getTitle() + "|" + start.menu.getItem(2).getTitle());
		// The image named gear maps to R.drawable.ic_menu_settings.
		assertEquals(R.drawable.ic_menu_settings, shadowOf(start.menu.getItem(2).getIcon()).getCreatedFromResId());
		// The chosen item's index is passed as a quoted string.
		assertEquals("javascript: tab('2');", js("menu:2"));
		start.tap("command://hidefooter");
		start.tap("menu");
		assertEquals(0, start.menu.size());
		// With two buttons but only one image, no menu items appear.
		start.tap("command://displayfooter?buttons=Calls|Blacklist&images=phone&badges=|&callback=tab");
		start.tap("menu");
		assertEquals(0, start.menu.size());

		start.tap("command://setactivatecallback?callback=act");
		// resume pauses and resumes the activity, and the activate callback is loaded on the way
		// back.
		assertEquals("javascript: act();", js("resume"));
		start.tap("command://setbackcallback?callback=bk");
		// back goes through onKeyDown, and through onBackPressed when the key isn't handled;
		// either way it ends at the back callback.
		assertEquals("javascript: bk();", js("back"));
	}

	@Test
	public void otherAppsAreStartedWithTheirIntents() throws Exception {
		assertEquals("http://example.com", started("command://openurl?url=http://example.com").getDataString());
		// The started intent carries the mail intent in EXTRA_INTENT, and the recipients, subject
		// and body are read from that inner intent.
		Intent mail = started("command://sendemail?to=a@b.c&subject=Hi&body=There").getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "a@b.c" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Hi There", mail.getStringExtra(Intent.EXTRA_SUBJECT) + " " + mail.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Intent.ACTION_DIAL + " tel:2125550100", Start.describe(started("command://dialphone?phone=212-555-0100")));
		// The star may come back encoded as %2A in the tel: URI, so it is turned back before
		// comparing.
		assertEquals(Intent.ACTION_CALL + " tel:*72", Start.describe(started("command://dialmmi?mmi=*72&callback=mmi")).replace("%2A", "*"));
		assertEquals("javascript: mmi(true);", shadowOf(start.webView).getLastLoadedUrl());
		// The formatting is stripped: (212)555-0100 becomes sms:2125550100.
		assertEquals("sms:2125550100", started("command://sendsms?phone=(212)555-0100").getDataString());
		assertEquals("audio/mp3", started("command://playaudio?url=http://example.com/a.mp3").getType());
		start.tap("command://exitapp");
		assertTrue(start.activity.isFinishing());
	}

	@Test
	public void settingsAreSavedEncryptedAndReadBackOnTheNextStart() throws Exception {
		start.tap("command://setblacklist?numbers=2125550100,(310)555-0000");
		// 3105550000 matches itself, and 5550100 matches as an ending of 2125550100, whatever
		// format each was given in.
		assertTrue(start.activity.blacklistDB.contains("3105550000") && start.activity.blacklistDB.contains("5550100"));
		// Saving a blacklist starts BootService.
		assertEquals(BootService.class.getName(), shadowOf(start.app).getNextStartedService().getComponent().getClassName());
		// An empty list clears the numbers saved before.
		start.tap("command://setblacklist?numbers=");
		assertTrue(!start.activity.blacklistDB.contains("3105550000"));

		// TRUE is read as true and no as false, and each callback gets the saved value as a
		// string.
		assertEquals("javascript:ar(\"true\")", js("command://autorejectstate?value=TRUE&callback=ar"));
		assertEquals("javascript:sb(\"false\")", js("command://smsblackliststate?value=no&callback=sb"));
		start.tap("command://setuserphone?phone=2125550100");
		start.tap("command://setusertoken?token=tok");
		// The stored token starts with * rather than being the token itself.
		assertTrue(start.activity.prefsObj.getString("usertoken", "").startsWith("*"));
		// A second launch builds a new activity over the same app data, so every value must
		// survive the restart and come back readable in prefsMap.
		TrapCall next = new Start().launch(server.url(), "http://127.0.0.1:9/");
		assertEquals("true false 2125550100 tok", next.prefsMap.get("autorejectstate") + " " + next.prefsMap.get("smsblackliststate")
				+ " " + next.prefsMap.get("userphone") + " " + next.prefsMap.get("usertoken"));
	}

	@Test
	public void analyticsReachTheStandInsAndUnknownCommandsAreLogged() throws Exception {
		// Each row is a command, a log tag and the message expected under that tag. Gender F logs
		// 0, event names are lowercased and the currency is uppercased.
		String[][] logged = {
				{ "flurrysetuserid?userid=u1", "FlurryAgent", "setUserId u1" },
				{ "flurrysetgender?gender=F", "FlurryAgent", "setGender 0" },
				{ "flurrysetage?age=33", "FlurryAgent", "setAge 33" },
				{ "flurrylogevent?event=Opened&parameter[screen]=calls&timed=true", "FlurryAgent", "logEvent opened {screen=calls} timed=true" },
				{ "flurrylogevent?event=Closed", "FlurryAgent", "logEvent closed" },
				{ "flurryendtimedevent?event=Opened", "FlurryAgent", "endTimedEvent opened" },
				{ "fiksuuploadpurchaseevent?price=1.99&currency=usd", "FiksuTrackingManager", "uploadPurchaseEvent  1.99 USD" } };
		for (String[] command : logged) {
			start.tap("command://" + command[0]);
			assertEquals(command[2], logged(command[1]));
		}
		// An unknown command is logged under DEBUG with its name.
		start.tap("command://bogus");
		assertEquals("INVALID COMMAND: bogus", logged("DEBUG"));
	}

}
