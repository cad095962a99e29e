/*
 * Drives PaymentHistoryActivity for driver 1 against the backend's payments. The list starts with
 * all trips and can be switched to day, month or year ranges, paged with back and next. open waits
 * for the first adapter. load clicks a view and waits until the list holds a different adapter
 * object, so each assertion sees the newly loaded page. column reads one view from each row after
 * the header at position 0. Some tests first move payments' times on the server, which puts each
 * payment into known ranges.
 */
package com.solsarix.driver;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import backend.State.Payment;

public class PaymentHistoryTest extends AppTest {
    static final long DAY_MS = 24L * 60 * 60 * 1000;

    /** Driver 1 logged in, the history opened; returns it once its first list (all payments) is shown. */
    static PaymentHistoryActivity open() {
        Context ctx = RuntimeEnvironment.getApplication();
        ctx.getSharedPreferences("loginCredentials", 0).edit().putString("id", "1").commit();
        PaymentHistoryActivity a = Robolectric.buildActivity(PaymentHistoryActivity.class).setup().get();
        waitFor("all payments", () -> list(a).getAdapter() != null);
        return a;
    }

    static ListView list(Activity a) {
        return a.findViewById(R.id.my_trips_list);
    }

    /** Clicks the view and waits for the list that the click loads. */
    static void load(Activity a, int id) {
        // The page counts as loaded by identity, not content, so a click that keeps the same
        // adapter would make the wait time out.
        Adapter old = list(a).getAdapter();
        click(a, id);
        waitFor("list after click", () -> list(a).getAdapter() != old);
    }

    /** The text of one view of each row under the header. */
    static List<String> column(Activity a, int viewId) {
        ListView list = list(a);
        List<String> values = new ArrayList<>();
        for (int i = 1; i < list.getAdapter().getCount(); i++)
            values.add(text(list.getAdapter().getView(i, null, list), viewId));
        return values;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static Payment payment(String requestId) {
        // get() throws if no payment has this request id, which fails the test at once.
        return server.payments().stream().filter(p -> p.requestId.equals(requestId)).findFirst().get();
    }

    static String money(double v) {
        // Locale.ROOT keeps '.' as the decimal separator whatever the default locale is.
        return String.format(Locale.ROOT, "%.2f", v);
    }

    static String day(long ms) {
        // Uses the default time zone, the same one Calendar uses in noon, so a payment at noon
        // falls on the expected date.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(ms));
    }

    /** Noon of the day `days` away from today. */
    static long noon(int days) {
        // The hour is set to 12 but minutes are kept, which still leaves the time well inside its
        // day.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, 12);
        return c.getTimeInMillis();
    }

    @Test
    public void allPaymentsComeFirstAndARowOpensItsTripReportWithItsAmounts() {
        PaymentHistoryActivity a = open();
        assertEquals("All Trips", text(a.getWindow().getDecorView(), R.id.dat));
        assertEquals(View.VISIBLE, list(a).getVisibility());
        assertEquals(Arrays.asList("92", "91", "90"), column(a, R.id.id1));
        Payment p = payment("92");
        // The payout is the difference of the two-decimal rounded total and fees, printed with
        // Double's toString: total 30.00 and fees 3.00 give "27.0".
        String payout = "" + (Double.parseDouble(money(p.total)) - Double.parseDouble(money(p.fees)));
        assertEquals(money(p.total) + " SAR", column(a, R.id.amt).get(0));
        assertEquals(payout, column(a, R.id.payot).get(0));

        // The all-trips view has no range to move through, so both back and next only show their
        // end-of-range toasts.
        click(a, R.id.back);
        waitForToast("Reached start");
        click(a, R.id.next);
        waitForToast("Reached end");

        // Position 1 is the first payment row under the header, that is, payment 92.
        list(a).performItemClick(null, 1, 1);
        Intent report = nextActivity("trip report");
        assertEquals(TripReportActivity.class.getName(), className(report));
        assertEquals("92", report.getStringExtra("requestId"));
        assertEquals("92", report.getStringExtra("ano"));
        // The fare amount keeps a trailing space after the money value.
        assertEquals(money(p.total) + " ", report.getStringExtra("fareamt"));
        assertEquals(money(p.fees), report.getStringExtra("jahzamt"));
        assertEquals(payout, report.getStringExtra("netearn"));
    }

    @Test
    public void dayPostsItsRangeAndPagesBackAndNext() {
        // Puts one payment in today, one in yesterday and one three days ago, so each day page
        // holds at most one.
        payment("90").time = noon(0);
        payment("91").time = noon(-1);
        payment("92").time = noon(-3);
        PaymentHistoryActivity a = open();
        View screen = a.getWindow().getDecorView();
        long now = System.currentTimeMillis();

        load(a, R.id.day);
        assertEquals(day(now) + " to " + day(now + DAY_MS), text(screen, R.id.dat));
        assertEquals(Arrays.asList("90"), column(a, R.id.id1));
        // The day view shows its message and hides the summary panel.
        assertEquals(View.VISIBLE, a.findViewById(R.id.showmsg).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.second).getVisibility());

        // A page ends before its end date: today's payment is not yesterday's.
        load(a, R.id.back);
        assertEquals(day(now - DAY_MS) + " to " + day(now), text(screen, R.id.dat));
        assertEquals(Arrays.asList("91"), column(a, R.id.id1));

        load(a, R.id.next);
        assertEquals(day(now) + " to " + day(now + DAY_MS), text(screen, R.id.dat));
        assertEquals(Arrays.asList("90"), column(a, R.id.id1));
        click(a, R.id.next);
        waitForToast("Reached end");
    }

    @Test
    public void monthShowsItsSummaryAndBalanceHidesAndShowsThenYearPages() {
        // The month view runs from the first of this month to tomorrow, also on a month's last day.
        Calendar first = Calendar.getInstance();
        // Tomorrow is computed before the calendar is moved to the 1st, so it stays today plus one
        // day.
        String tomorrow = day(first.getTimeInMillis() + DAY_MS);
        first.set(Calendar.DAY_OF_MONTH, 1);
        first.set(Calendar.HOUR_OF_DAY, 12);
        Payment p = payment("92");
        // Payment 92 falls at noon on the 1st of this month, the first moment of the month range.
        p.time = first.getTimeInMillis();
        Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        lastYear.set(Calendar.MONTH, Calendar.JULY);
        // Payment 91 is placed in last July, which the previous-year page covers.
        payment("91").time = lastYear.getTimeInMillis();
        // About three years back, payment 90 falls only in the all-trips list.
        payment("90").time = noon(-3 * 365);
        PaymentHistoryActivity a = open();
        View screen = a.getWindow().getDecorView();

        load(a, R.id.mnth);
        String from = day(p.time);
        assertEquals(from + " to " + tomorrow, text(screen, R.id.dat));
        assertEquals(Arrays.asList("92"), column(a, R.id.id1));
        assertEquals(View.VISIBLE, a.findViewById(R.id.second).getVisibility());
        assertEquals("DETAILS FOR MONTH " + from.substring(0, 7) + " :", text(screen, R.id.detmnth));
        assertEquals("Total 1 trips : ", text(screen, R.id.total_fare1));
        assertEquals("SAR " + money(p.total), text(screen, R.id.totfar2));
        assertEquals("1 CASH trips : ", text(screen, R.id.total_cashfare1));
        assertEquals("SAR " + money(p.total), text(screen, R.id.totcash2));
        assertEquals("SAR " + money(p.fees), text(screen, R.id.netj2));
        assertEquals("SAR 0.00", text(screen, R.id.totoadj2));
        // fare - cash + adjustments - fees: a cash ride leaves the fees owed
        assertEquals("SAR " + (0.0 - Double.parseDouble(money(p.fees))), text(screen, R.id.totblnc2));
        assertEquals(View.VISIBLE, a.findViewById(R.id.totblnc2).getVisibility());
        // A negative balance is shown in red.
        assertEquals(a.getResources().getColor(R.color.red), ((TextView) a.findViewById(R.id.totblnc2)).getCurrentTextColor());

        // Hide and show swap the summary panel ("second") with the panel named "third".
        click(a, R.id.hide);
        assertEquals(View.GONE, a.findViewById(R.id.second).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.third).getVisibility());
        click(a, R.id.show);
        assertEquals(View.VISIBLE, a.findViewById(R.id.second).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.third).getVisibility());

        // an earlier month, ending on the 1st of this one, shows its summary without the balance
        load(a, R.id.back);
        // The previous month has no payments, yet its summary panel still appears.
        assertEquals(new ArrayList<String>(), column(a, R.id.id1));
        assertEquals(View.VISIBLE, a.findViewById(R.id.second).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.totblnc2).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.total_blnc).getVisibility());
        // Each page back is the calendar month before, whatever the lengths of the months: over
        // 57 pages every day of the year meets months of other lengths.
        Calendar month = Calendar.getInstance();
        month.setTimeInMillis(p.time);
        // The first pass checks the page that the earlier back click already loaded; every later
        // pass clicks back once more before comparing.
        for (int back = 1; back <= 57; back++) {
            if (back > 1)
                load(a, R.id.back);
            String to = day(month.getTimeInMillis());
            month.add(Calendar.MONTH, -1);
            assertEquals(day(month.getTimeInMillis()) + " to " + to, text(screen, R.id.dat));
        }

        load(a, R.id.year);
        // The year range runs from January 1 to tomorrow, so only payment 92 from this month falls
        // in it.
        assertEquals(from.substring(0, 4) + "-01-01 to " + tomorrow, text(screen, R.id.dat));
        assertEquals(Arrays.asList("92"), column(a, R.id.id1));
        assertEquals(View.VISIBLE, a.findViewById(R.id.showmsg).getVisibility());
        load(a, R.id.back);
        int year = Calendar.getInstance().get(Calendar.YEAR);
        // The previous year runs to January 1 of this year, where only payment 91 falls.
        assertEquals((year - 1) + "-01-01 to " + year + "-01-01", text(screen, R.id.dat));
        assertEquals(Arrays.asList("91"), column(a, R.id.id1));

        load(a, R.id.all);
        assertEquals("All Trips", text(screen, R.id.dat));
        // Returning to all trips lists the three payments again.
        assertEquals(3, column(a, R.id.id1).size());
    }
}
