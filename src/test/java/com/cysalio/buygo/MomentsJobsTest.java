/*
 * Robolectric tests for the moment feed, moment detail, notes, the full-size image viewer and
 * avatar upload, each run against the `backend` inherited from AppTest. Each test first sets up
 * other users' data by calling backend services directly. It then signs in a fresh user with me(),
 * builds the screens, taps their views and polls with waitFor until adapters or views show the
 * server's answer. Finally it checks the stored record through backend.find. A screen change is
 * followed by taking the next started intent and building its target with build(), which first
 * asserts the target class. The static seq counter keeps aliases, contents and titles distinct
 * across tests.
 */
package com.cysalio.buygo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.cysalio.buygo.Adapter.LiveRadioListAdapter;
import com.cysalio.buygo.Adapter.NoteListAdapter;
import com.cysalio.buygo.activity.ChangeInfoActivity;
import com.cysalio.buygo.activity.DynamicDetailsActivity;
import com.cysalio.buygo.activity.ImageViewActivity;
import com.cysalio.buygo.activity.LoginUpActivity;
import com.cysalio.buygo.activity.MainActivity;
import com.cysalio.buygo.activity.MultiImageSelectorActivity;
import com.cysalio.buygo.activity.NoteActivity;
import com.cysalio.buygo.activity.NoteDetailsActivity;
import com.cysalio.buygo.activity.PublishDynamicActivity;
import com.cysalio.buygo.activity.PublishNoteActivity;
import com.cysalio.buygo.activity.RegisterTwoActivity;
import com.cysalio.buygo.activity.RegisterUpActivity;
import com.cysalio.buygo.activity.SurePhotoActivity;
import com.cysalio.buygo.fragment.FlyCycleFragment;
import com.cysalio.buygo.fragment.PersonFragment;
import com.cysalio.buygo.service.UploadService;
import com.cysalio.buygo.utils.CommonUtils;
import com.cysalio.buygo.utils.SharedPreferencesKit;
import com.mylhyl.prlayout.SwipeRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.FakeMediaProvider;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import backend.User;

/** Moments, notes, photos and the avatar. */
public class MomentsJobsTest extends AppTest {
    /**
     * Shared by every test in the class and bumped before use, so users, moment contents and note
     * titles made by different tests never match. indexOf lookups by id or content therefore find
     * only this test's rows, even though earlier tests' moments can still be in the feed. Pairs
     * such as "fB" + (++seq) and "fC" + seq share one number and differ by prefix.
     */
    private static int seq;

    // ---------- moments ----------

    @Test
    public void timelineShowsMomentAndItsDetailWithComments() throws Exception {
        // b writes the moment and c comments on it; both are registered but neither is signed in
        // on the device.
        String b = register("fB" + (++seq)), c = register("fC" + seq);
        final String content = "F1 hello " + seq;
        final String mid = moment(b, content, 0);
        // The comment is added on the server before the feed is first loaded, so the first fetch
        // already carries a comment count of 1 and the first comment's preview.
        backend.invoke("Moments.AddComment", c, params("userId", c, "momentsId", mid, "content", "nice one"));
        // A third user signs in, so the row is seen by someone who is neither author nor
        // commenter.
        me("Reader");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final LiveRadioListAdapter feed = feed(main);
        // The feed loads asynchronously and may hold other moments, so the test waits for this id
        // to appear and never assumes a position.
        waitFor(() -> indexOf(feed.getData(), "moments_id", mid) >= 0);
        // row() inflates a fresh view for the position from the adapter's current data, so its
        // texts reflect the loaded JSON.
        View row = row(feed, indexOf(feed.getData(), "moments_id", mid));
        assertEquals(content, text(row, R.id.TvContent));
        assertEquals(backend.user(b).alias, text(row, R.id.TvItemName));
        // The count is compared as text: the row shows the number as a string.
        assertEquals("1", text(row, R.id.TvItemCommentnumber));
        assertTrue(text(row, R.id.TvCommentContent1).contains("nice one"));

        // Tapping the row's parent layout starts the detail screen; next(main) takes that intent
        // and detail() builds it and waits until the author name has loaded.
        row.findViewById(R.id.LayParent).performClick();
        final DynamicDetailsActivity d = detail(next(main));
        // The detail's comment list is read through commentAdapter, which unwraps the header
        // wrapper so getCount counts comments only.
        waitFor(() -> commentAdapter(d).getCount() == 1);
        assertEquals(content, text(d, R.id.TvDetailsContent));
        assertEquals(backend.user(b).alias, text(d, R.id.TvDetailsName));
    }

    @Test
    public void publishMomentWithTwoPhotosReachesServerAndShowsOnTop() throws Exception {
        String uid = me("Publisher");
        // an empty post is refused and nothing is started
        PublishDynamicActivity empty = Robolectric.buildActivity(PublishDynamicActivity.class).setup().get();
        // Publishing with no text and no photo must only show the toast below.
        empty.findViewById(R.id.tvTitleRight).performClick();
        assertEquals("发表内容不能为空哦", ShadowToast.getTextOfLatestToast());
        // No queued service intent proves the empty post started no upload.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // Two solid PNGs of different colours, so the picker lists two distinct files; the
        // returned DATA paths are what pick() matches against the grid items.
        String p1 = photo("a.png", 0xff0000), p2 = photo("b.png", 0x00ff00);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final LiveRadioListAdapter feed = feed(main);
        // The camera icon on the moments fragment opens the multi-image picker.
        fly(main).getView().findViewById(R.id.IvFlyPhopto).performClick();
        MultiImageSelectorActivity picker = build(MultiImageSelectorActivity.class, next(main));
        pick(picker, p1);
        pick(picker, p2);
        // The picker's confirm button starts the publish screen with the chosen paths.
        picker.findViewById(R.id.tvTitleRight).performClick();
        PublishDynamicActivity pub = build(PublishDynamicActivity.class, next(picker));
        // The photo grid's adapter reports one cell more than the number of chosen photos;
        // subtracting one leaves the 2 picked.
        assertEquals(2, ((GridView) pub.findViewById(R.id.AGvShowPhoto)).getAdapter().getCount() - 1);
        // Post-increment here still yields a value no earlier test used in its content.
        final String content = "F2 two photos " + seq++;
        ((EditText) pub.findViewById(R.id.EtPublishContent)).setText(content);
        pub.findViewById(R.id.tvTitleRight).performClick();
        // shown at once from the local copy
        waitFor(() -> feed.getData().length() > 0 && content.equals(feed.getData().getJSONObject(0).getString("content")));

        // Publishing hands the upload to UploadService; the test takes that service intent and
        // checks it carries both local paths under "path".
        Intent svc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(UploadService.class.getName(), svc.getComponent().getClassName());
        assertEquals(2, svc.getStringArrayListExtra("path").size());
        // Robolectric does not run started services by itself, so the test creates the service
        // with the captured intent and calls onStartCommand (flags 0, startId 1) to perform the
        // upload.
        Robolectric.buildService(UploadService.class, svc).create().startCommand(0, 1);
        // Until the server answers, the top item's moments_id is the string "null". The wait ends
        // once a real id and two picture URLs have replaced the local copy.
        waitFor(() -> {
            JSONObject top = feed.getData().getJSONObject(0);
            return !"null".equals(top.getString("moments_id")) && top.getJSONArray("picture_url_list").length() == 2;
        });
        JSONObject top = feed.getData().getJSONObject(0);
        assertEquals(content, top.getString("content"));
        // The server record is looked up by the id the feed now holds, tying the shown row to the
        // stored moment.
        JSONObject stored = backend.find("MOMENTS", top.getString("moments_id"));
        assertEquals(uid, stored.getString("user_id"));
        assertEquals(2, stored.getJSONArray("picture_url_list").length());
        // A two-photo row shows its photo grid view.
        assertEquals(View.VISIBLE, row(feed, 0).findViewById(R.id.AKGvFour).getVisibility());
    }

    @Test
    public void likeCountsOnceAndUnlikeInDetailUpdatesFeed() throws Exception {
        // The author is another registered user; me() runs afterwards so the liker is the
        // signed-in user.
        final String mid = moment(register("fB" + (++seq)), "F3 " + seq, 0);
        String uid = me("Liker");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final LiveRadioListAdapter feed = feed(main);
        waitFor(() -> indexOf(feed.getData(), "moments_id", mid) >= 0);
        // i is captured once; the following steps assume the moment stays at this position while
        // the feed is updated in place.
        final int i = indexOf(feed.getData(), "moments_id", mid);
        // The heart layout toggles the like for the signed-in user.
        row(feed, i).findViewById(R.id.LlayLike).performClick();
        // is_like flips in the adapter's JSON only after the server call returns, hence the wait.
        waitFor(() -> feed.getData().getJSONObject(i).getBoolean("is_like"));
        assertEquals("1", text(row(feed, i), R.id.TvItemLikenumber));
        // a second like by the same user counts once
        assertEquals("1", backend.invoke("Moments.Like", uid, params("userId", uid, "momentsId", mid))
                .getJSONObject("info").getString("like_count"));

        // The opening intent is kept so the detail's result can later be handed back to main.
        row(feed, i).findViewById(R.id.LayParent).performClick();
        Intent open = next(main);
        final DynamicDetailsActivity d = detail(open);
        // The detail loads its own count from the server, starting from the like made in the feed.
        waitFor(() -> "1".equals(text(d, R.id.TvDetailsLikenumber)));
        d.findViewById(R.id.LlayLike).performClick();
        // Tapping the heart again in the detail unlikes, and the detail count falls to 0.
        waitFor(() -> "0".equals(text(d, R.id.TvDetailsLikenumber)));
        d.finish();
        // Robolectric does not deliver activity results, so the finished detail's result code and
        // intent are passed to main by hand. The asserts that follow use no waitFor, so the feed
        // row must be updated during that result handling.
        shadowOf(main).receiveResult(open, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
        assertFalse(feed.getData().getJSONObject(i).getBoolean("is_like"));
        assertEquals("0", text(row(feed, i), R.id.TvItemLikenumber));
        // The server count is 0 again, so the feed's like and the detail's unlike both reached the
        // server.
        assertEquals(0, backend.find("MOMENTS", mid).getInt("like_count"));
    }

    @Test
    public void commentReplyAndDeleteOwnCommentThenDeletedMomentShowsEmpty() throws Exception {
        String b = register("fB" + (++seq));
        final String mid = moment(b, "F4 " + seq, 0);
        me("Commenter");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final LiveRadioListAdapter feed = feed(main);
        waitFor(() -> indexOf(feed.getData(), "moments_id", mid) >= 0);
        final int i = indexOf(feed.getData(), "moments_id", mid);
        View row = row(feed, i);
        // The comment button on the row reveals the row's inline send bar.
        row.findViewById(R.id.LlayComment).performClick();
        assertEquals(View.VISIBLE, row.findViewById(R.id.LlaySend).getVisibility());
        ((EditText) row.findViewById(R.id.EtCommentContent)).setText("cool");
        row.findViewById(R.id.TvCommentSend).performClick();
        // comment_count is held as a string in the feed JSON, so it is compared with "1".
        waitFor(() -> "1".equals(feed.getData().getJSONObject(i).getString("comment_count")));
        assertEquals("评论成功", ShadowToast.getTextOfLatestToast());
        assertTrue(text(row(feed, i), R.id.TvCommentContent1).contains("cool"));

        // B comments through the backend. Element 0 of the returned comment_list is taken as B's
        // new comment, which relies on the list being newest first.
        final String bc = backend.invoke("Moments.AddComment", b, params("userId", b, "momentsId", mid,
                "content", "thanks")).getJSONObject("info").getJSONArray("comment_list").getJSONObject(0)
                .getString("moments_comment_id");
        // The detail is opened directly with the moment id in the "id" extra instead of from the
        // feed.
        final DynamicDetailsActivity d = detail(new Intent(app(), DynamicDetailsActivity.class).putExtra("id", mid));
        // Two comments are expected: the one sent from the feed and B's.
        waitFor(() -> commentAdapter(d).getCount() == 2);
        // reply to B's comment
        commentRow(d, "moments_comment_id", bc).findViewById(R.id.LayParent).performClick();
        assertEquals(View.VISIBLE, d.findViewById(R.id.LlayComment).getVisibility());
        ((EditText) d.findViewById(R.id.EtCommentContent)).setText("you are welcome");
        d.findViewById(R.id.TvCommentSend).performClick();
        waitFor(() -> commentAdapter(d).getCount() == 3);
        // The newest comment is at position 0, and its reply_comment_id links it to B's comment.
        JSONObject reply = (JSONObject) commentAdapter(d).getItem(0);
        assertEquals(bc, reply.getString("reply_comment_id"));
        assertEquals("3", text(d, R.id.TvDetailsCommentnumber));
        // delete my first comment
        commentRow(d, "comment_content", "cool").findViewById(R.id.LayParent).performClick();
        popup().getContentView().findViewById(R.id.TvDeleteM).performClick();
        waitFor(() -> commentAdapter(d).getCount() == 2);
        assertEquals("2", text(d, R.id.TvDetailsCommentnumber));
        // Both the detail's count and the stored comment_count drop from 3 to 2.
        assertEquals(2, backend.find("MOMENTS", mid).getInt("comment_count"));

        // B deletes the whole moment on the server. A newly built detail for that id then shows
        // its empty view; build() is used because detail() would wait for an author name that
        // never loads.
        backend.invoke("Moments.Delete", b, params("userId", b, "momentsId", mid));
        final DynamicDetailsActivity gone = build(DynamicDetailsActivity.class, new Intent(app(), DynamicDetailsActivity.class).putExtra("id", mid));
        waitFor(() -> gone.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void deleteOwnMomentClosesDetailAndLeavesFeed() throws Exception {
        String uid = me("Deleter");
        // This moment belongs to the signed-in user, which is what the detail's title-bar menu
        // acts on here.
        final String mid = moment(uid, "F5 mine " + (++seq), 0);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final LiveRadioListAdapter feed = feed(main);
        waitFor(() -> indexOf(feed.getData(), "moments_id", mid) >= 0);
        row(feed, indexOf(feed.getData(), "moments_id", mid)).findViewById(R.id.LayParent).performClick();
        Intent open = next(main);
        final DynamicDetailsActivity d = detail(open);
        // The title bar's right icon opens the popup whose delete entry removes the moment.
        d.findViewById(R.id.ivTitleRight).performClick();
        popup().getContentView().findViewById(R.id.TvDeleteD).performClick();
        // After deleting, the detail finishes itself; the wait ends when it does.
        waitFor(d::isFinishing);
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        // The result is handed to main by hand; the row must be gone from the feed at once, and
        // the server no longer finds the moment.
        shadowOf(main).receiveResult(open, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
        assertEquals(-1, indexOf(feed.getData(), "moments_id", mid));
        assertNull(backend.find("MOMENTS", mid));
    }

    // ---------- notes ----------

    @Test
    public void notesListOpensNoteWithItsComments() throws Exception {
        String b = register("fB" + (++seq)), c = register("fC" + seq);
        final String title = "Kyoto " + seq;
        // Notes are published through Post_Post.Publish with a tag and picture count; the new
        // note's id comes back in info.id.
        final String pid = backend.invoke("Post_Post.Publish", b, params("userId", b, "title", title,
                "content", "temples", "tag", "LIFE", "picCount", "0")).getJSONObject("info").getString("id");
        backend.invoke("Post_Comment.Add", c, params("userId", c, "postId", pid, "content", "lovely"));
        me("NoteReader");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The card entry on the moments fragment opens the notes list.
        fly(main).getView().findViewById(R.id.LayCard).performClick();
        NoteActivity notes = build(NoteActivity.class, next(main));
        final NoteListAdapter list = noteList(notes);
        waitFor(() -> indexOf(list.getData(), "id", pid) >= 0);
        View row = row(list, indexOf(list.getData(), "id", pid));
        assertEquals(title, text(row, R.id.TvTitle));
        // The server tag LIFE is shown as this label; the publish test checks JOB the same way.
        assertEquals("生活", text(row, R.id.TvNoteType));
        row.findViewById(R.id.LayParent).performClick();
        final NoteDetailsActivity nd = build(NoteDetailsActivity.class, next(notes));
        waitFor(() -> listAdapter(nd, R.id.LvComment).getCount() == 1);
        assertEquals(title, text(nd, R.id.TvNoteTitle));
        assertEquals("temples", text(nd, R.id.TvNoteContent));
        // The comment title combines a fixed word with the comment count.
        assertEquals("评论 1", text(nd, R.id.TvCommentTitle));
        assertTrue(text(row(listAdapter(nd, R.id.LvComment), 0), R.id.TvCommentContent).contains("lovely"));
    }

    @Test
    public void publishNoteWithTagAndPhotoShowsInList() throws Exception {
        String uid = me("NoteWriter");
        String p = photo("n.png", 0x0000ff);
        // The notes list is built directly, without going through MainActivity.
        NoteActivity notes = Robolectric.buildActivity(NoteActivity.class).setup().get();
        final NoteListAdapter list = noteList(notes);
        notes.findViewById(R.id.ivTitleRight).performClick();
        PublishNoteActivity pub = build(PublishNoteActivity.class, next(notes));
        // Publishing without a title is refused with the toast below.
        pub.findViewById(R.id.tvTitleRight).performClick();
        assertEquals("请填写帖子标题", ShadowToast.getTextOfLatestToast());

        // one photo through the picker's result 3
        pub.findViewById(R.id.IvChose).performClick();
        Intent pickIntent = next(pub);
        MultiImageSelectorActivity picker = build(MultiImageSelectorActivity.class, pickIntent);
        pick(picker, p);
        picker.findViewById(R.id.tvTitleRight).performClick();
        // The picker finishes with result code 3 rather than RESULT_OK. Since Robolectric routes
        // no results, the test passes it to the publish screen by hand.
        assertEquals(3, shadowOf(picker).getResultCode());
        shadowOf(pub).receiveResult(pickIntent, 3, shadowOf(picker).getResultIntent());
        // TvShow counts the chosen photos against a limit of 9.
        assertEquals("1/9", text(pub, R.id.TvShow));

        final String title = "Tokyo " + (++seq);
        ((EditText) pub.findViewById(R.id.EtTitle)).setText(title);
        ((EditText) pub.findViewById(R.id.EtContent)).setText("night walk");
        pub.findViewById(R.id.tvTitleRight).performClick();
        // With a title and content set, publishing first opens a popup to pick the tag. RlayWork
        // selects the one stored as JOB, and TvPbulish sends the note.
        View pop = popup().getContentView();
        pop.findViewById(R.id.RlayWork).performClick();
        pop.findViewById(R.id.TvPbulish).performClick();
        waitForToast("发布成功");
        // The new note is expected at the top of the list once the reload finishes.
        waitFor(() -> list.getData().length() > 0 && title.equals(list.getData().getJSONObject(0).getString("post_title")));
        JSONObject note = backend.find("POST", list.getData().getJSONObject(0).getString("id"));
        assertEquals(uid, note.getString("post_author"));
        assertEquals("JOB", note.getString("tag"));
        // The one picked photo is stored as one image URL.
        assertEquals(1, note.getJSONArray("image_urls").length());
        assertEquals("工作", text(row(list, 0), R.id.TvNoteType));
    }

    @Test
    public void likeAndUnlikeNoteInList() throws Exception {
        String b = register("fB" + (++seq));
        final String pid = backend.invoke("Post_Post.Publish", b, params("userId", b, "title", "Osaka " + seq,
                "content", "food", "tag", "INTEREST", "picCount", "0")).getJSONObject("info").getString("id");
        me("NoteLiker");
        NoteActivity notes = Robolectric.buildActivity(NoteActivity.class).setup().get();
        final NoteListAdapter list = noteList(notes);
        waitFor(() -> indexOf(list.getData(), "id", pid) >= 0);
        final int i = indexOf(list.getData(), "id", pid);
        // The same like view toggles: the first tap likes and the second unlikes, and each change
        // is mirrored in the list JSON and in the stored post_like.
        row(list, i).findViewById(R.id.LlayLike).performClick();
        waitFor(() -> list.getData().getJSONObject(i).getBoolean("is_like"));
        assertEquals("1", text(row(list, i), R.id.TvItemLikenumber));
        assertEquals(1, backend.find("POST", pid).getInt("post_like"));
        row(list, i).findViewById(R.id.LlayLike).performClick();
        waitFor(() -> !list.getData().getJSONObject(i).getBoolean("is_like"));
        assertEquals("0", text(row(list, i), R.id.TvItemLikenumber));
        assertEquals(0, backend.find("POST", pid).getInt("post_like"));
    }

    // ---------- photo ----------

    @Test
    public void photoOpensFullSizeAndSavesToPhone() throws Exception {
        // With pics = 1, moment() also uploads one PNG to the storage key the server returned.
        final String mid = moment(register("fB" + (++seq)), "F9 " + seq, 1);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final LiveRadioListAdapter feed = feed(main);
        waitFor(() -> indexOf(feed.getData(), "moments_id", mid) >= 0);
        View row = row(feed, indexOf(feed.getData(), "moments_id", mid));
        // Tapping the row's photo starts the image viewer with the server URL as the first entry
        // of the "images" list extra.
        row.findViewById(R.id.IvItemPhoto).performClick();
        Intent open = next(main);
        String url = backend.find("MOMENTS", mid).getJSONArray("picture_url_list").getString(0);
        assertEquals(url, open.getStringArrayListExtra("images").get(0));
        ImageViewActivity iv = build(ImageViewActivity.class, open);
        assertEquals(View.VISIBLE, iv.findViewById(R.id.RLayImage).getVisibility());
        // Saved images land under FILE_PATH/pic. Counting the files first lets the check pass when
        // earlier tests already saved some.
        File dir = new File(Const.FILE_PATH, "pic");
        int before = dir.exists() ? dir.listFiles().length : 0;
        // A long press opens the viewer's save dialog; save() presses its positive button.
        iv.findViewById(R.id.imageview).performLongClick();
        save();
        waitForToast("图片已保存到本地");
        File[] saved = dir.listFiles();
        // Exactly one new file appears, and no file in the directory is empty.
        assertEquals(before + 1, saved.length);
        for (File f : saved) assertTrue(f.length() > 0);

        // an image the server no longer has is not saved
        ImageViewActivity missing = build(ImageViewActivity.class,
                new Intent(app(), ImageViewActivity.class).putExtra("image", backend.objectUrl("moments/none.jpg")));
        missing.findViewById(R.id.imageview).performLongClick();
        save();
        waitForToast("图片保存失败");
    }

    // ---------- avatar ----------

    @Test
    public void avatarPickCropUploadShowsOnChangeInfoAndMe() throws Exception {
        final String uid = me("Cropper");
        String p = photo("face.png", 0xffcc00);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The profile editor is built on its own; its name view fills in once the user's data has
        // loaded.
        final ChangeInfoActivity info = Robolectric.buildActivity(ChangeInfoActivity.class).setup().get();
        waitFor(() -> backend.user(uid).alias.equals(text(info, R.id.TvName)));
        final ImageView icon = info.findViewById(R.id.IvPersonIcon);
        // A freshly registered user has no avatar, so the icon starts without a drawable.
        assertNull(icon.getDrawable());

        info.findViewById(R.id.LlaySetIcon).performClick();
        Intent pickIntent = next(info);
        // The picker is started in single-select mode (0). Picking one photo then starts the crop
        // screen directly, without the picker's confirm button.
        assertEquals(0, pickIntent.getIntExtra("select_count_mode", -1));
        MultiImageSelectorActivity picker = build(MultiImageSelectorActivity.class, pickIntent);
        pick(picker, p);
        final SurePhotoActivity crop = build(SurePhotoActivity.class, next(picker));
        // Confirming the crop uploads the image. The crop screen and the picker both finish
        // afterwards.
        crop.findViewById(R.id.TvSureNextStep).performClick();
        waitFor(crop::isFinishing);
        assertTrue(picker.isFinishing());
        // The server stores the avatar as a URL on its own host.
        final String url = backend.user(uid).avatarSd;
        assertTrue(url.startsWith(backend.url()));
        // The cropped image is written to FILE_PATH + "Image/photo". The bytes fetched back from
        // the URL must equal that file exactly.
        byte[] cropped = Files.readAllBytes(new File(Const.FILE_PATH + "Image/", "photo").toPath());
        assertTrue(Arrays.equals(cropped, get(url)));

        waitFor(() -> icon.getDrawable() != null);
        // The person tab shows the new avatar once its URL is saved under "usericon" in
        // SharedPreferences and the icon has a drawable.
        main.findViewById(R.id.LlayHomePerson).performClick();
        final ImageView meIcon = (ImageView) fragment(main, PersonFragment.class).getView().findViewById(R.id.IvPersonIcon);
        waitFor(() -> url.equals(SharedPreferencesKit.getString(app(), "usericon")) && meIcon.getDrawable() != null);
    }

    // Registering with a photo: the crop goes back to the first register screen (singleTask), which keeps its phone and code
    @Test
    public void registerWithAPhotoPutsTheAvatarOnTheServerAndOnMe() throws Exception {
        String p = photo("me.png", 0x33aa55);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With nobody signed in, the person tab starts the login screen; next(main,
        // LoginUpActivity.class) takes that intent.
        main.findViewById(R.id.LlayHomePerson).performClick();
        LoginUpActivity login = build(LoginUpActivity.class, next(main, LoginUpActivity.class));
        login.findViewById(R.id.TvLoginRegist).performClick();
        RegisterUpActivity up = build(RegisterUpActivity.class, next(login));
        final String mobile = newMobile();
        ((EditText) up.findViewById(R.id.EtPhone)).setText(mobile);
        // The first tap on TvNext sends the SMS code, which backend.smsCode reads back for this
        // mobile; the second tap checks it and moves to the second register screen.
        up.findViewById(R.id.TvNext).performClick();
        waitForToast("验证码已发送");
        ((EditText) up.findViewById(R.id.EtRegisterCode)).setText(backend.smsCode(mobile));
        up.findViewById(R.id.TvNext).performClick();
        Intent i = next(up, RegisterTwoActivity.class);
        // The controller is kept so the crop's returning intent can later be delivered to this
        // same instance.
        ActivityController<RegisterTwoActivity> tc = Robolectric.buildActivity(RegisterTwoActivity.class, i).setup();
        RegisterTwoActivity two = tc.get();

        two.findViewById(R.id.IvIcon).performClick();
        MultiImageSelectorActivity picker = build(MultiImageSelectorActivity.class, next(two));
        pick(picker, p);
        SurePhotoActivity crop = build(SurePhotoActivity.class, next(picker));
        crop.findViewById(R.id.TvSureNextStep).performClick();
        Intent back = next(crop);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK,
                app().getPackageManager().getActivityInfo(back.getComponent(), 0).launchMode);
        tc.newIntent(back);
        ((EditText) two.findViewById(R.id.EtName)).setText("Pic");
        ((EditText) two.findViewById(R.id.Etpsd)).setText("abc123");
        // A gender is chosen before TvFinish submits the registration.
        two.findViewById(R.id.IvBoy).performClick();
        two.findViewById(R.id.TvFinish).performClick();
        waitForToast("注册成功");
        // The new account is found by its unique mobile; get() fails the test if none exists.
        final User u = backend.users().stream().filter(x -> mobile.equals(x.mobile)).findFirst().get();
        // The avatar upload can finish after the success toast, so the field is polled on this
        // same User object.
        waitFor(() -> u.avatarSd.startsWith(backend.url()));
        byte[] cropped = Files.readAllBytes(new File(Const.FILE_PATH + "Image/", "photo").toPath());
        assertTrue(Arrays.equals(cropped, get(u.avatarSd)));

        main.findViewById(R.id.LlayHomePerson).performClick();
        final ImageView meIcon = (ImageView) fragment(main, PersonFragment.class).getView().findViewById(R.id.IvPersonIcon);
        waitFor(() -> u.avatarSd.equals(SharedPreferencesKit.getString(app(), "usericon")) && meIcon.getDrawable() != null);
    }

    // ---------- helpers ----------

    /** a fresh signed-in user */
    private String me(String alias) throws Exception {
        // The alias gets a fresh seq suffix. Sign-in sends the md5 of "abc123", the password these
        // tests sign in with for registered users.
        String id = register(alias + (++seq));
        signIn(backend.user(id).mobile, CommonUtils.md5("abc123"));
        return id;
    }

    /** another user's moment, its photos put to the server as its client would */
    private String moment(String uid, String content, int pics) throws Exception {
        // Moments.Publish returns the new id and, in object_list, one storage key for each
        // announced picture. Each picture is then PUT to backend.objectUrl(key), and every PUT
        // must answer 200.
        JSONObject info = backend.invoke("Moments.Publish", uid, params("userId", uid, "content", content,
                "picCount", String.valueOf(pics))).getJSONObject("info");
        for (int i = 0; i < pics; i++) {
            HttpURLConnection c = (HttpURLConnection) new URL(backend.objectUrl(
                    info.getJSONArray("object_list").getString(i))).openConnection();
            c.setRequestMethod("PUT");
            c.setDoOutput(true);
            c.getOutputStream().write(png(0x336699));
            // getResponseCode is what sends the PUT request and waits for its answer.
            assertEquals(200, c.getResponseCode());
        }
        return info.getString("moments_id");
    }

    /**
     * Reads the whole body in 4 KB chunks until read returns no more bytes.
     */
    private static byte[] get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    /**
     * A 64×48 image filled with one RGB colour, encoded as PNG; different colours give different
     * bytes.
     */
    private static byte[] png(int rgb) throws Exception {
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) for (int y = 0; y < 48; y++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** a PNG put into the device's MediaStore (READ_EXTERNAL_STORAGE granted); returns its DATA path */
    private String photo(String name, int rgb) throws Exception {
        // The permission is granted on every call; the fake media provider is registered only when
        // no client for the "media" authority can be acquired, so repeat calls reuse it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        if (app().getContentResolver().acquireContentProviderClient("media") == null) {
            Robolectric.setupContentProvider(FakeMediaProvider.class, "media");
        }
        ContentResolver cr = app().getContentResolver();
        ContentValues v = new ContentValues();
        v.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        v.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // The insert creates only the MediaStore row; the DATA path read back from that row is
        // where the file is then written.
        Uri uri = cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        String path;
        try (Cursor c = cr.query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            assertTrue(c.moveToFirst());
            path = c.getString(0);
        }
        // the file behind the row (a ParcelFileDescriptor stream cannot be closed on this JVM)
        new File(path).getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(png(rgb));
        }
        return path;
    }

    /** taps the picker's cell showing that file */
    private static void pick(MultiImageSelectorActivity picker, String path) {
        // Scans the picker grid for the item equal to the path and clicks it with a freshly
        // inflated cell, using the position as the id. It fails if the photo is not listed.
        GridView grid = picker.findViewById(R.id.GvImages);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (path.equals(grid.getAdapter().getItem(i))) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
                return;
            }
        }
        throw new AssertionError("not in picker: " + path);
    }

    /**
     * Fails with "nothing started" on a null intent, and otherwise checks the intent targets the
     * expected class before building and setting up the activity.
     */
    private static <T extends Activity> T build(Class<T> c, Intent i) {
        assertNotNull("nothing started", i);
        assertEquals(c.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /** the moment's detail screen once the moment has loaded */
    private DynamicDetailsActivity detail(Intent i) throws Exception {
        final DynamicDetailsActivity d = build(DynamicDetailsActivity.class, i);
        // The author name is the signal that the moment has loaded; an empty name means it is
        // still loading.
        waitFor(() -> text(d, R.id.TvDetailsName).length() > 0);
        return d;
    }

    private static FlyCycleFragment fly(MainActivity main) {
        // Clicks the moments tab each time it is called, so the fragment is shown before it is
        // looked up.
        main.findViewById(R.id.LlayHomeFly).performClick();
        return fragment(main, FlyCycleFragment.class);
    }

    private static LiveRadioListAdapter feed(MainActivity main) {
        // The feed ListView's adapter is unwrapped from any header wrapper before the cast.
        return (LiveRadioListAdapter) wrapped(((ListView) fly(main).getView().findViewById(R.id.LvList)).getAdapter());
    }

    private static BaseAdapter listAdapter(Activity a, int id) {
        ListView lv = a.findViewById(id);
        return (BaseAdapter) wrapped(lv.getAdapter());
    }

    private static NoteListAdapter noteList(NoteActivity a) {
        return (NoteListAdapter) listAdapter(a, R.id.LvList);
    }

    private static BaseAdapter commentAdapter(DynamicDetailsActivity d) {
        SwipeRefreshListView lv = d.findViewById(R.id.LvDetailsList);
        // The detail's list is a SwipeRefreshListView; its inner ListView holds the adapter.
        return (BaseAdapter) wrapped(lv.getScrollView().getAdapter());
    }

    private static Adapter wrapped(Adapter a) {
        // ListView wraps its adapter in a HeaderViewListAdapter when it has headers or footers;
        // the inner adapter is returned so counts and items exclude them.
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    private View commentRow(DynamicDetailsActivity d, String key, String value) throws Exception {
        BaseAdapter a = commentAdapter(d);
        for (int i = 0; i < a.getCount(); i++) {
            // Uses getString, so every comment must carry the key; the first match wins.
            if (value.equals(((JSONObject) a.getItem(i)).getString(key))) return row(a, i);
        }
        throw new AssertionError("no comment " + value);
    }

    /** the viewer's 保存该图片至手机 dialog: 确定 */
    private static void save() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static PopupWindow popup() {
        // Returns the most recently shown popup window in the application.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private View row(BaseAdapter a, int position) {
        // A new view for each call, with no recycled view and a throwaway parent. It is a snapshot
        // of the data at call time, which is why tests call row() again after each change.
        return a.getView(position, null, new FrameLayout(app()));
    }

    private static int indexOf(JSONArray a, String key, String value) throws Exception {
        for (int i = 0; i < a.length(); i++) {
            // optString turns a missing key into an empty string, so rows without the key are
            // skipped and the result is -1 when nothing matches.
            if (value.equals(a.getJSONObject(i).optString(key))) return i;
        }
        return -1;
    }
}
