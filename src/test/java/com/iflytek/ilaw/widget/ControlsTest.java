/*
 * Exercises three popup widgets anchored on the decor view of a bare Activity: MenuDialog,
 * SimpleList and NetProcessingDialog. Each test opens a PopupWindow, fetches it as the latest one
 * recorded by the shadow application, and then simulates list clicks or back-key presses. It
 * checks the callbacks, the texts shown and whether the popup is showing. NetProcessingDialog is
 * checked for counting shows against dismisses, including extra dismisses and a close by the back
 * key.
 */
package com.iflytek.ilaw.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.iflytek.ilaw.AppTestBase;
import com.iflytek.ilaw.R;
import com.iflytek.ilaw.model.ListData;

/** 作业17：弹出菜单、选择列表、网络等待框 */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest extends AppTestBase {

	private Activity activity;
	private View decor;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The popups use this view as their parent; without a parent they do not show.
		decor = activity.getWindow().getDecorView();
	}

	private static PopupWindow latestPopup() {
		// Gives null when no popup has been shown in the current test.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	private static void click(ListView list, int position) {
		// The item view is built from the adapter rather than found in a laid-out list, so clicks
		// work without measuring; performItemClick then calls the widget's item-click listener.
		View item = list.getAdapter().getView(position, null, list);
		list.performItemClick(item, position, list.getAdapter().getItemId(position));
	}

	@Test
	public void menuReportsTheIdOfThePickedItem() {
		final List<Integer> picked = new ArrayList<Integer>();
		MenuDialog menu = new MenuDialog(activity);
		menu.setParent(decor).addMenuItem(7, "关于我们").addMenuItem(3, "退出系统")
				.setOnClickListener(new MenuDialog.OnMenuClickListener() {
					@Override
					public void OnMenuItemClick(int id) {
						picked.add(id);
					}
				});
		menu.show();
		PopupWindow popup = latestPopup();
		assertTrue(popup.isShowing());
		ListView items = (ListView) popup.getContentView().findViewById(R.id.lstv_menu);
		assertEquals(2, items.getAdapter().getCount());
		TextView second = (TextView) items.getAdapter().getView(1, null, items).findViewById(R.id.txt_item);
		assertEquals("退出系统", second.getText().toString());

		// Position 1 holds the item added with id 3, so the listener receives 3, not the position.
		click(items, 1);
		assertEquals(Arrays.asList(3), picked);
		assertFalse(popup.isShowing());

		// 再次打开沿用同一个菜单
		menu.show();
		// The same PopupWindow comes back, so the ListView found earlier is still the live list
		// and can be clicked again.
		assertSame(popup, latestPopup());
		// Position 0 is the item with id 7, and it is appended after the 3 picked earlier.
		click(items, 0);
		assertEquals(Arrays.asList(3, 7), picked);
	}

	@Test
	public void simpleListHandsBackThePickedItem() {
		final ListData[] picked = new ListData[1];
		SimpleList list = new SimpleList(activity).setParent(decor).setTitle("选择学段")
				.setList(Arrays.asList(new ListData("1", "小学"), new ListData("2", "初中")))
				.setOnClickListener(new SimpleList.OnClickListener() {
					@Override
					public void onItemClick(ListData data) {
						picked[0] = data;
					}
				});
		list.toggle();
		PopupWindow popup = latestPopup();
		assertTrue(popup.isShowing());
		assertEquals("选择学段", ((TextView) popup.getContentView().findViewById(R.id.title)).getText().toString());
		ListView items = (ListView) popup.getContentView().findViewById(R.id.listview);
		assertEquals("初中", ((TextView) items.getAdapter().getView(1, null, items)
				.findViewById(R.id.text)).getText().toString());

		// The ListData at position 1 is handed back, and its id is "2".
		click(items, 1);
		assertEquals("2", picked[0].id);
		assertFalse(popup.isShowing());

		// setList 替换原有内容；toggle 打开后再次 toggle 关闭
		list.setList(Arrays.asList(new ListData("3", "高中")));
		// The count is read through the ListView found earlier, so setList changes the adapter
		// that list already shows.
		assertEquals(1, items.getAdapter().getCount());
		list.toggle();
		// The first toggle shows the popup and the second hides it.
		list.toggle();
		assertFalse(popup.isShowing());
	}

	@Test
	public void simpleListWithoutParentStaysHidden() {
		new SimpleList(activity).setTitle("选择学段").show();
		// Without a parent, SimpleList shows nothing, so no popup is recorded.
		assertNull(latestPopup());
	}

	@Test
	public void processingDialogCountsShowsUntilLastDismiss() {
		NetProcessingDialog dialog = new NetProcessingDialog(activity);
		// 没有父视图时不显示
		dialog.show();
		assertNull(latestPopup());

		dialog.setParent(decor);
		dialog.setText("登录中...");
		dialog.show();
		// Two shows are counted, and show with a text replaces the text set with setText for this
		// display.
		dialog.show("提交中...");
		PopupWindow popup = latestPopup();
		TextView text = (TextView) popup.getContentView().findViewById(R.id.text);
		assertTrue(popup.isShowing());
		assertEquals("提交中...", text.getText().toString());

		// One dismiss still leaves one show open, so the popup stays.
		dialog.dismiss();
		assertTrue(popup.isShowing());
		dialog.dismiss();
		assertFalse(popup.isShowing());
		// 多余的 dismiss 不会让计数变负
		dialog.dismiss();
		// The extra dismiss left the count at zero, so this single show opens the popup, and the
		// text is again the one set with setText.
		dialog.show();
		assertEquals("登录中...", text.getText().toString());
		assertTrue(popup.isShowing());
		dialog.dismiss();
		assertFalse(popup.isShowing());
	}

	@Test
	public void processingDialogClosedByBackKeyCountsAfresh() {
		NetProcessingDialog dialog = new NetProcessingDialog(activity);
		dialog.setParent(decor);
		dialog.show();
		PopupWindow popup = latestPopup();
		// 弹出框挂到窗口后按返回键
		ShadowLooper.idleMainLooper();
		View root = popup.getContentView().getRootView();
		root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		root.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(popup.isShowing());
		// 返回键关闭后，一次 show 配一次 dismiss
		dialog.show();
		assertTrue(popup.isShowing());
		dialog.dismiss();
		assertFalse(popup.isShowing());
	}
}
