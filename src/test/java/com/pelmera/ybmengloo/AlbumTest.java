package com.pelmera.ybmengloo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import com.pelmera.ybmengloo.vals.AppAlarm;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

/** Job 21: a campus's photo albums, adding and deleting one, an album's posts and a post's detail. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingWebView.class)
public class AlbumTest extends Harness {
    /** The album list as started: its first page is asked half a second after it opens, and comes in the background. */
    static PhotoAlbumListActivity albums(Intent intent) throws Exception {
        PhotoAlbumListActivity list = Robolectric.buildActivity(PhotoAlbumListActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Harness.settle();
        return list;
    }

    /** The grid's row for this album name, as the grid's adapter draws it; null if absent. */
    static View row(Activity list, int grid, String name) {
        GridView gv = (GridView) list.findViewById(grid);
        for (int i = 0; gv.getAdapter() != null && i < gv.getAdapter().getCount(); i++) {
            View row = gv.getAdapter().getView(i, null, gv);
            if (name.equals(text(row, R.id.tv_title))) return row;
        }
        return null;
    }

    @Test
    public void managerAddsAnAlbumThroughTheDialogAndDeletesItOnceTicked() throws Exception {
        Harness.loginManager("01055550001", "admin01");
        PhotoAlbumListActivity list = albums(new Intent());
        java.util.List<String> asked = Harness.requests("app_album_list.asp");
        assertTrue(asked.get(asked.size() - 1).matches(".*campus_id=C01[,}].*"));
        View spring = row(list, R.id.gv_albumlist, "봄 소풍");
        assertEquals("2", text(spring, R.id.tv_imageCount));
        assertEquals(View.VISIBLE, spring.findViewById(R.id.ck_check).getVisibility());
        assertTrue(row(list, R.id.gv_albumlist, "3월 수업 모습") != null);

        list.findViewById(R.id.iv_insert).performClick();
        Intent insert = Harness.nextIntent(list);
        PhotoAlbumInsertDialog dialog = Robolectric.buildActivity(PhotoAlbumInsertDialog.class, insert).setup().get();
        ((EditText) dialog.findViewById(R.id.album_name_edittext)).setText("가을 운동회");
        dialog.findViewById(R.id.ok_button).performClick();
        Harness.waitUntil(dialog::isFinishing);
        assertEquals(1, shadowOf(dialog).getResultCode());
        shadowOf(list).receiveResult(insert, 1, null);
        list = albums(Harness.nextIntent(list));
        View autumn = row(list, R.id.gv_albumlist, "가을 운동회");
        assertEquals("0", text(autumn, R.id.tv_imageCount));

        // a second new album, and both ticked for one delete
        list.findViewById(R.id.iv_insert).performClick();
        insert = Harness.nextIntent(list);
        dialog = Robolectric.buildActivity(PhotoAlbumInsertDialog.class, insert).setup().get();
        ((EditText) dialog.findViewById(R.id.album_name_edittext)).setText("겨울 방학");
        dialog.findViewById(R.id.ok_button).performClick();
        Harness.waitUntil(dialog::isFinishing);
        shadowOf(list).receiveResult(insert, 1, null);
        list = albums(Harness.nextIntent(list));
        row(list, R.id.gv_albumlist, "가을 운동회").findViewById(R.id.ck_check).performClick();
        row(list, R.id.gv_albumlist, "겨울 방학").findViewById(R.id.ck_check).performClick();

        list.findViewById(R.id.iv_del).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("선택한 앨범을 삭제하시겠습니까? 삭제된 앨범은 다시 복구되지 않습니다.", shadowOf(confirm).getMessage());
        int before = Harness.requests("app_album_del.asp").size();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        final Activity shown = list;
        Harness.waitUntil(shown::isFinishing);
        Harness.settle();
        assertEquals(before + 2, Harness.requests("app_album_del.asp").size());
        Intent again = Harness.nextIntent(list);
        // one list screen comes back, not one for each deleted album
        assertEquals(null, shadowOf(list).getNextStartedActivity());
        list = albums(again);
        assertEquals(null, row(list, R.id.gv_albumlist, "가을 운동회"));
        assertEquals(null, row(list, R.id.gv_albumlist, "겨울 방학"));
        assertTrue(row(list, R.id.gv_albumlist, "봄 소풍") != null);
    }

    @Test
    public void deleteWithNothingTickedAsksForAnAlbumAndSendsNothing() throws Exception {
        Harness.loginManager("01055550001", "admin01");
        PhotoAlbumListActivity list = albums(new Intent());
        int before = Harness.requests("app_album_del.asp").size();
        list.findViewById(R.id.iv_del).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("삭제할 앨범을 선택해주세요.", shadowOf(ask).getMessage());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(before, Harness.requests("app_album_del.asp").size());
        assertFalse(list.isFinishing());
    }

    @Test
    public void scrollingToTheBottomLoadsTheNextPage() throws Exception {
        Harness.loginManager("01055550001", "admin01");
        PhotoAlbumListActivity list = albums(new Intent());
        GridView grid = (GridView) list.findViewById(R.id.gv_albumlist);
        assertEquals(10, grid.getAdapter().getCount());
        assertTrue(AppAlarm.total_cnt > 10);

        Field f = AbsListView.class.getDeclaredField("mOnScrollListener");
        f.setAccessible(true);
        AbsListView.OnScrollListener scroll = (AbsListView.OnScrollListener) f.get(grid);
        scroll.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        scroll.onScroll(grid, 4, 6, 10);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Harness.settle();
        java.util.List<String> asked = Harness.requests("app_album_list");
        assertTrue(asked.get(asked.size() - 1).contains("page=2"));
        assertEquals(AppAlarm.total_cnt, grid.getAdapter().getCount());
        View oldest = grid.getAdapter().getView(AppAlarm.total_cnt - 1, null, grid);
        assertEquals("9월 수업 모습", text(oldest, R.id.tv_title));
    }

    @Test
    public void campusWithoutAlbumsShowsTheEmptyView() throws Exception {
        Harness.loginManager("01055550003", "admin02");
        PhotoAlbumListActivity list = albums(new Intent());
        assertEquals(View.VISIBLE, list.findViewById(R.id.rl_albumx).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.gv_albumlist).getVisibility());
        assertEquals("앨범 수 : 0", ((TextView) list.findViewById(R.id.tv_albumCount)).getText().toString());
        // a manager's empty view adds an album
        list.findViewById(R.id.iv_albumx).performClick();
        assertEquals(PhotoAlbumInsertDialog.class.getName(), Harness.nextIntent(list).getComponent().getClassName());
    }

    @Test
    public void parentOpensAnAlbumsPostsThenAPostsDetailAndSavesItsPicture() throws Exception {
        Harness.loginParent("01012345678");
        PhotoAlbumListActivity list = albums(new Intent());
        View spring = row(list, R.id.gv_albumlist, "봄 소풍");
        // neither post of the album has been read by this parent
        assertEquals("2", text(spring, R.id.tv_newCount));
        spring.performClick();
        PhotoPhotoListActivity posts = Harness.next(list, PhotoPhotoListActivity.class);
        GridView grid = (GridView) posts.findViewById(R.id.gv_photolist);
        Harness.waitUntil(() -> grid.getAdapter() != null);
        assertEquals("봄 소풍", ((TextView) posts.findViewById(R.id.title_textview)).getText().toString());
        assertEquals(2, grid.getAdapter().getCount());
        View newest = grid.getAdapter().getView(0, null, grid);
        assertEquals("2025.03.21", text(newest, R.id.tv_date));
        assertEquals("댓글 0", text(newest, R.id.tv_reply));
        assertEquals(View.VISIBLE, newest.findViewById(R.id.tv_new).getVisibility());

        grid.performItemClick(newest, 0, 0);
        PhotoDetailView detail = Harness.next(posts, PhotoDetailView.class);
        WebView web = (WebView) detail.findViewById(R.id.webview);
        PostingWebView posted = Shadow.extract(web);
        assertEquals("https://api.app.example/mobile/engloo/app_post.asp", posted.postedUrl);
        assertEquals("post_id=2&parent_id=P1001&type=1", posted.postedBody);

        // the page names its picture in its title; the download button saves that picture
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "main http://photos.app.example/album/1/2.jpg");
        detail.findViewById(R.id.down_button).performClick();
        File saved = new File(detail.getExternalFilesDirs(null)[0], "Engloo/2.jpg");
        Harness.waitUntil(() -> "사진이 저장되었습니다.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(saved.length() > 0);

        // an alert while the page still loads shows nothing and lets the page's script go on
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 50);
        JsResult alert = new JsResult(r -> { });
        assertTrue(shadowOf(web).getWebChromeClient().onJsAlert(web, posted.postedUrl, "저장 중입니다.", alert));
        assertTrue(alert.getResult());
    }
}
