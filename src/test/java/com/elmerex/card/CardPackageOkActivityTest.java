/*
 * Drives the package-confirmation screen in Robolectric against the BusinessServer of ServerTest.
 * open reaches the screen the way quick open does, passing through the offer-choice screen when
 * the card has several offers, and stores it in the activity field that every helper reads, so
 * each test calls open first. pick clicks a named cell in a category grid, and idle, which runs
 * after open and after every pick, waits for the loading dialog to close. chosen reads the ids of
 * the buttons in the chosen-item container, so assertions compare the selection in on-screen
 * order. The tests cover toggling, items that bring in or exclude others, placing and releasing
 * orders, and the alert for a refused rule check.
 */
package com.elmerex.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velrara.unicomclient.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stubserver.BusinessServer;

@RunWith(RobolectricTestRunner.class)
public class CardPackageOkActivityTest extends ServerTest {

    /**
     * Null until open builds the screen; pick, chosen and the tests all read it.
     */
    private CardPackageOkActivity activity;

    @Test
    public void itemsLoadAndToggle() {
        open("15500000002", 0); // 90010001 without the card's own option items
        LinearLayout categories = activity.findViewById(R.id.linearlayout_remove);
        // pick depends on this layout: every child of the container is a ViewGroup, and only the
        // grid rows have a GridView as their first child.
        assertEquals(4, categories.getChildCount()); // two headers, each with its grid
        assertEquals(Arrays.asList(600053, 600101), chosen());
        pick("数据套外模组"); // mandatory: stays
        pick("来电显示"); // preselected: goes
        assertEquals(Arrays.asList(600053), chosen());
        pick("4G流量包-10元");
        // A newly picked item is appended after the items already chosen, so 610114 follows
        // 600053.
        assertEquals(Arrays.asList(600053, 610114), chosen());
        pick("4G流量包-10元");
        // A second click on the same cell removes the item again.
        assertEquals(Arrays.asList(600053), chosen());
    }

    @Test
    public void relationsAddAndRemoveItems() {
        open("15500000001", 0);
        pick("4G流量基础包"); // brings 610113
        // The item that the relation brings in goes to the end, after the three items chosen
        // before it, and the earlier order stays unchanged.
        assertEquals(Arrays.asList(600101, 600053, 600003, 610113), chosen());
        pick("4G流量包-10元"); // excludes 610113
        // The exclusion drops 610113, and the newly picked 610114 takes the last place.
        assertEquals(Arrays.asList(600101, 600053, 600003, 610114), chosen());
    }

    @Test
    public void savedOrderOpensCardWritingAndBackReleasesIt() {
        open("15500000001", 0);
        pick("4G流量包-10元");
        TestSupport.click(activity.findViewById(R.id.startBtn));
        // The order is placed asynchronously, so the test polls until the screen has started its
        // next activity.
        TestSupport.waitFor("order", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CardReadWriteSelectActivity.class.getName(), next.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        String orderId = ((Map<String, String>) next.getSerializableExtra("dinnerService")).get("orderId");
        BusinessServer.Order order = server.orders().get(orderId);
        // Each picked item shows up in spromids as an "id|1|0" entry.
        assertTrue(order.params.get("spromids").contains("610114|1|0"));
        // The loading dialog must be closed before the screen hands over to card writing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        // Back arrives twice as key-up events, and the latest alert after that is the confirmation
        // whose positive button releases the order and finishes the screen.
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, back);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("release", () -> order.released && activity.isFinishing());
    }

    @Test
    public void orderReturnedByCardWritingIsReleased() {
        open("15500000001", 0);
        TestSupport.click(activity.findViewById(R.id.startBtn));
        TestSupport.waitFor("order", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent next = shadowOf(activity).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        String orderId = ((Map<String, String>) next.getSerializableExtra("dinnerService")).get("orderId");
        // Result code 1800 with the orderId extra makes the screen release that order, and the
        // screen stays open (checked below).
        shadowOf(activity).receiveResult(next, 1800, new Intent().putExtra("orderId", orderId));
        TestSupport.waitFor("release", () -> server.orders().get(orderId).released);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void functionProductMissingFromTheListIsLeftOut() {
        open("15500000002", 1); // 90010002: function product 7009 is not in ismpQryOutList
        TestSupport.click(activity.findViewById(R.id.startBtn));
        TestSupport.waitFor("order", () -> shadowOf(activity).peekNextStartedActivity() != null);
        @SuppressWarnings("unchecked")
        String orderId = ((Map<String, String>) shadowOf(activity).getNextStartedActivity().getSerializableExtra("dinnerService")).get("orderId");
        // ismpids is a comma-separated list of "id|n" pairs, and 7009 does not appear in it.
        assertEquals("5053|1,5101|2,7001|1,7002|2", server.orders().get(orderId).params.get("ismpids"));
    }

    @Test
    public void refusedRuleCheckShowsServersMessage() {
        open("15500000001", 0);
        pick("4G流量包-10元");
        pick("4G流量基础包"); // brings 610113, which the rules refuse beside 610114
        TestSupport.click(activity.findViewById(R.id.startBtn));
        // ProgressDialog is a subclass of AlertDialog, so the wait has to skip the loading dialog
        // to catch the rule-check alert.
        TestSupport.waitFor("rule check", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("销售品 610113 与 610114 互斥，不能同时办理", shadowOf(alert).getMessage().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, server.orders().size());
        TestSupport.settle();
        // After settling, no dialog other than the alert is still showing, so the loading dialog
        // was dismissed on refusal.
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d != alert && d.isShowing()));
    }

    /** The package screen as quick open (and, for a card of several offers, the offer choice) starts it. */
    private void open(String phone, int offer) {
        Intent intent = CardManualActivityTest.quickOpen(phone);
        // quickOpen targets either CardInforSelect, when the card has several offers, or the
        // package screen directly. The offer index selects a child of the choice list, and the
        // intent that the choice starts is then used instead.
        if (intent.getComponent().getClassName().equals(CardInforSelect.class.getName())) {
            CardInforSelect select = Robolectric.buildActivity(CardInforSelect.class, intent).setup().get();
            ((ViewGroup) select.findViewById(R.id.item_container_add)).getChildAt(offer).performClick();
            intent = shadowOf(select).getNextStartedActivity();
        }
        activity = Robolectric.buildActivity(CardPackageOkActivity.class, intent).setup().get();
        // Waits for the initial item lists to load before any test clicks.
        idle();
    }

    /** Clicks the item's cell in its category grid and waits for the replies. */
    private void pick(String name) {
        ViewGroup categories = activity.findViewById(R.id.linearlayout_remove);
        for (int i = 0; i < categories.getChildCount(); i++) {
            // A header row has some other first child and is skipped.
            View row = ((ViewGroup) categories.getChildAt(i)).getChildAt(0);
            if (row instanceof GridView) {
                GridView grid = (GridView) row;
                for (int k = 0; k < grid.getChildCount(); k++) {
                    // Every grid cell must contain fenlei_btnlist_btn_text, otherwise this call
                    // fails with a NullPointerException.
                    TextView cell = grid.getChildAt(k).findViewById(R.id.fenlei_btnlist_btn_text);
                    if (cell.getText().toString().equals(name)) {
                        // performItemClick passes the position and row id to the grid's item-click
                        // listener, the same path as a tap.
                        grid.performItemClick(grid.getChildAt(k), k, grid.getItemIdAtPosition(k));
                        idle();
                        return;
                    }
                }
            }
        }
        // Reached when no laid-out cell has that exact text, for example when the item was never
        // loaded.
        throw new AssertionError("no item " + name);
    }

    /** Waits until no loading dialog shows, then lets late replies in. */
    private void idle() {
        // Only the most recent dialog is checked: no dialog at all, or a hidden one, counts as
        // finished loading.
        TestSupport.waitFor("loading", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d == null || !d.isShowing();
        });
        // settle then lets any replies that arrive after the dialog closed update the screen.
        TestSupport.settle();
    }

    /** Ids of the chosen items' buttons, in their order. */
    private List<Integer> chosen() {
        ViewGroup items = activity.findViewById(R.id.item_container_add);
        List<Integer> ids = new ArrayList<Integer>();
        for (int i = 0; i < items.getChildCount(); i++) {
            // View ids are read in child order, which is the order the items were added.
            ids.add(items.getChildAt(i).getId());
        }
        return ids;
    }
}
