/*
 * Checks that JSONParser reads a menu item's "tp" price text with the grouping and decimal
 * separators of the parser's locale, and that text the locale format cannot read goes to a
 * fallback or yields a null price.
 */
package com.zalteto.epos.services.futurepos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import info.javaperformance.money.Money;
import info.javaperformance.money.MoneyFactory;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class JSONParserTest {

    /**
     * Builds the smallest menu item the test needs: id 1 and the price text.
     */
    private static Money price(Locale locale, String tp) throws Exception {
        return new JSONParser(locale).parseMenuItem(new JSONObject().put("i", 1).put("tp", tp)).price();
    }

    @Test
    public void readsMoneyStringsWithTheSessionLocaleSeparators() throws Exception {
        Locale dutch = new Locale("nl", "NL");
        // In the Dutch locale "." groups thousands and "," marks decimals; US is the reverse.
        assertEquals(MoneyFactory.fromString("1234.56"), price(dutch, "1.234,56"));
        assertEquals(MoneyFactory.fromString("12.5"), price(dutch, "12,50"));
        assertEquals(MoneyFactory.fromString("1234.56"), price(Locale.US, "1,234.56"));
        assertEquals(MoneyFactory.fromString("-3.05"), price(Locale.US, "-3.05"));
        // Text the locale format cannot read goes to the fallback, which keeps a separator only
        // within the last three characters.
        assertEquals(MoneyFactory.fromString("1234.56"), price(dutch, "+1.234,56"));
        // Blank and non-numeric text give no price rather than zero.
        assertNull(price(dutch, " "));
        assertNull(price(dutch, "n/a"));
    }
}
