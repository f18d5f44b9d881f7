/*
 * Unit-checks the branding model under Robolectric. It covers how BrandingConfig2 layers a child
 * JSON config over a parent, how service filter names map across locales, how MessageTemplate
 * renders a store into styled text, and how DataUtils and CheckInDate handle localized values and
 * date strings. The config helper builds a config from JSON with an optional parent. Several tests
 * change the default locale to reach French values, so restoreLocale puts back the locale saved
 * when the test instance was created.
 */
package com.talratia.model;

import static com.talratia.AppRun.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Branding layers, templates and the localized and date values the screens show. */
@RunWith(RobolectricTestRunner.class)
public class BrandingTest {
    /**
     * JUnit creates a new instance for each test method, so this captures the locale before every
     * test.
     */
    private final Locale savedLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(savedLocale);
    }

    private static BrandingConfig2 config(String json, BrandingConfig2 parent) throws Exception {
        return new BrandingConfig2(new JSONObject(json), parent);
    }

    @Test
    public void childConfigsInheritLocalizeAndLockOverrides() throws Exception {
        BrandingConfig2 files = app().getConfig(); // branding.json over defaultbranding.json
        assertEquals("Choose a provider", files.getEmployeeSelectLabel());
        assertNotNull(files.getCheckedInTemplate());
        assertEquals(Integer.valueOf(Color.parseColor("#1E88E5")), files.resolver.accentColor);

        // org.json accepts single-quoted keys and strings, which keeps the JSON literals short.
        BrandingConfig2 base = config("{'ncititle':'Check-in','checkin':'Go','fr':{'ncititle':'Inscription'},"
                + "'override':{'closed':'#000000'},'branding':{'checkin':'#3366CC','closed':'#111111'}}", null);
        // The child sets its own checkin text, a closed colour and a lower-case text option;
        // everything else is looked up in base.
        BrandingConfig2 child = config("{'checkin':'Start','branding':{'closed':'#FFFFFF','textoption':'LowerCase'}}", base);

        // Keys the child doesn't set fall back to the parent: the title comes from base.
        assertEquals("Check-in", child.getNciTitle());
        assertEquals("Start", child.getCheckin());
        // The parent's override block beats the child's own branding: closed resolves to base's
        // black, not the child's white.
        assertEquals(Integer.valueOf(Color.BLACK), child.resolver.closedColor);
        assertEquals(Integer.valueOf(Color.parseColor("#3366CC")), child.resolver.checkInColor);
        // With no primary colour the accent follows the check-in colour; when a primary colour is
        // set, as in the next config, the accent takes it instead.
        assertEquals(child.resolver.checkInColor, child.resolver.accentColor);
        // The LowerCase text option lowers strings resolved through the child; base has no option
        // and returns them unchanged.
        assertEquals("check in now", child.resolveString("Check In NOW"));
        assertEquals("Check In", base.resolveString("Check In"));
        BrandingConfig2 primary = config("{'branding':{'primary':'#00FF00'}}", child);
        assertEquals(Integer.valueOf(Color.GREEN), primary.resolver.accentColor);
        assertEquals(true, config("{'phi':true}", null).isPhi());

        Locale.setDefault(Locale.CANADA_FRENCH);
        // Under French Canada the title takes base's fr value, while checkin keeps the child's
        // "Start" because no fr block sets it.
        assertEquals("Inscription", child.getNciTitle());
        assertEquals("Start", child.getCheckin());
    }

    @Test
    public void serviceFiltersTranslateToEnglishByPosition() throws Exception {
        BrandingConfig2 config = config("{'serviceFilters':['Blood test','ECG'],"
                + "'fr':{'serviceFilters':['Prise de sang','ECG (fr)']}}", app().getConfig());
        // In the default locale an English name translates to itself.
        assertEquals("ECG", config.translateService("ECG"));

        Locale.setDefault(Locale.FRANCE);
        // Under French the filters come from the fr list unless English is asked for explicitly.
        assertEquals(List.of("Prise de sang", "ECG (fr)"), config.getServiceFilters(null));
        assertEquals(List.of("Blood test", "ECG"), config.getServiceFilters(Locale.ENGLISH));
        // A French name maps to the English name at the same position: "ECG (fr)" is second, so it
        // becomes "ECG".
        assertEquals("ECG", config.translateService("ECG (fr)"));
        assertEquals("Blood test", config.translateService("Prise de sang"));
    }

    @Test
    public void templatesRenderStoreFieldsTagsAndSafeLinks() {
        Store store = new Store();
        store.setBrandName("Lakeview");
        store.setName("Downtown");
        store.setNumber("101");
        store.setStreet("1 Main");
        store.setStreet2("Suite 2");
        store.setCity("Town");
        store.setState("QC");
        store.setZipCode("H1H");
        // The template mixes store fields like <name>, fields with a format like <number,#%s> (%%
        // gives a literal percent), an unknown field <bogus>, bold tags, and <!a!url!label!>
        // links, one with a field inside its url.
        Spanned text = MessageTemplate.Companion.parse("At <b><brandName></b> <name><bogus>,<number,#%s> <number,%s%%>.\n<address> "
                + "<!a!https://x.example/s/<number>!Call!> <!a!javascript:alert(1)!Bad!>").toSpanned(store);

        // The unknown field renders as nothing, and <address> spreads over lines: street, street2,
        // then city, state and zip. The javascript: link keeps its label text.
        assertEquals("At Lakeview Downtown,#101 101%.\n1 Main\nSuite 2\nTown, QC H1H Call Bad", text.toString().trim());
        StyleSpan[] bold = text.getSpans(0, text.length(), StyleSpan.class);
        assertEquals(Typeface.BOLD, bold[0].getStyle());
        // The bold span starts at 3, right after "At ".
        assertEquals(3, text.getSpanStart(bold[0]));
        URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
        // Only the https link gets a URLSpan; the javascript: one is left as plain text.
        assertEquals(1, links.length);
        // Fields inside a link's url are filled too, so <number> becomes 101.
        assertEquals("https://x.example/s/101", links[0].getURL());

        // With a null store, fields render as empty text.
        assertEquals("At .", MessageTemplate.Companion.parse("At <name>.").toSpanned(null).toString().trim());
    }

    @Test
    public void localizedValuesAndDatesRoundTrip() throws Exception {
        JSONObject node = new JSONObject("{'m':'a','fr':{'m':'b','CA':{'m':'c'}}}");
        // Lookup picks the most specific match: language and country first, then language alone,
        // then the top-level value.
        assertEquals("c", DataUtils.INSTANCE.getLocalizedValue(Locale.CANADA_FRENCH, node, "m"));
        assertEquals("b", DataUtils.INSTANCE.getLocalizedValue(Locale.FRANCE, node, "m"));
        assertEquals("a", DataUtils.INSTANCE.getLocalizedValue(Locale.US, node, "m"));

        Date date = new Date(1714555800000L);
        // Formatting a Date and parsing the result gives back an equal Date.
        assertEquals(date, DataUtils.parseDateTime(DataUtils.formatDateTime(date)));
        // A string not in the expected format gives null rather than throwing.
        assertNull(DataUtils.parseDateTime("05/01/2024"));

        // Unparseable and null entries are dropped, leaving only the two valid times.
        List<CheckInDate> slots = CheckInDate.FACTORY.parseAll(
                Arrays.asList("2024-05-01T09:30:00", "soon", null, "2024-05-01T14:05:00"));
        assertEquals(2, slots.size());
        // toString shows a 12-hour time without seconds.
        assertEquals("9:30 AM", slots.get(0).toString());
        assertEquals("2:05 PM", slots.get(1).toString());
    }
}
