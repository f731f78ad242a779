/*
 * Checks that CommentCacheUtils keeps its D and N drafts in separate slots. Drafts of both kinds
 * stored under id 7 read back independently. Removing the D draft leaves the N draft in place, and
 * an id that was never stored reads as an empty string.
 */
package com.cysalio.buygo;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.cysalio.buygo.utils.CommentCacheUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommentCacheUtilsTest {

    @Test
    public void momentAndNoteDraftsOfOneIdStayApart() {
        Context context = RuntimeEnvironment.getApplication();
        CommentCacheUtils.putStringD(context, "7", "moment draft");
        CommentCacheUtils.putStringN(context, "7", "note draft");
        assertEquals("moment draft", CommentCacheUtils.getStringD(context, "7"));
        assertEquals("note draft", CommentCacheUtils.getStringN(context, "7"));
        CommentCacheUtils.removeD(context, "7");
        // A removed draft reads back as an empty string, not null.
        assertEquals("", CommentCacheUtils.getStringD(context, "7"));
        assertEquals("note draft", CommentCacheUtils.getStringN(context, "7"));
        assertEquals("", CommentCacheUtils.getStringN(context, "8"));
    }
}
