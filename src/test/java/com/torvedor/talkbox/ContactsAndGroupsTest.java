/*
 * Drives the contact, group and conversation screens under Robolectric against the test server
 * behind TestApp, checking both what the screens show and what the server records. Each test logs
 * alice (1001) in with TestApp.logIn and builds activities directly. It clicks their views and
 * reads the intent each activity tried to start, then builds the next screen from that intent by
 * hand. Server-side changes are made through ChatApi as bob (1002) or alice, and TestApp.server is
 * read back for online users and group membership. The helpers at the end find rows by id, open
 * dialog fragments by tag and wait for the result dialog a background task shows.
 */
package com.torvedor.talkbox;

import static com.torvedor.talkbox.TestApp.logIn;
import static com.torvedor.talkbox.TestApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pccw.ptt.R;

import java.math.BigInteger;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import unnamed.ChatApi;
import unnamed.Contact;
import unnamed.DataMessage;
import unnamed.DataStore;
import unnamed.Group;
import unnamed.GroupListener;
import unnamed.TalkBoxSession;
import unnamed.UserPermissions;

/**
 * The fixtures used throughout are users 1001 alice, 1002 bob and 1003 carol, and groups 5001
 * "Team" (alice is a member), 5002 "Open Channel" (she is not) and 5003, which search also finds.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactsAndGroupsTest {

    @Test
    public void channelNameOpensThePickerAndPickingAGroupOpensItsTalkScreen() throws Exception {
        logIn("alice");
        // Group 5001 is opened as a group talk; the channel name view may not exist right after
        // setup, so the test waits for it before reading its text.
        Intent walkie = new Intent().putExtra(WalkieActivity.EXTRA_INTENT_TBID, 5001).putExtra(WalkieActivity.EXTRA_INTENT_ISGROUP, true);
        WalkieActivity talk = Robolectric.buildActivity(WalkieActivity.class, walkie).setup().get();
        waitFor(() -> talk.findViewById(R.id.walkie_channelName) != null, 10000);
        TextView channelName = talk.findViewById(R.id.walkie_channelName);
        assertEquals("Team", channelName.getText().toString());
        channelName.performClick();

        // getNextStartedActivity hands back the intent the activity tried to start, and
        // Robolectric does not launch it, so the picker is built from that intent on the next
        // lines.
        Intent next = Shadows.shadowOf(talk).getNextStartedActivity();
        assertEquals(PagerActivity.class.getName(), next.getComponent().getClassName());
        PagerActivity picker = Robolectric.buildActivity(PagerActivity.class, next).setup().get();
        // A condition that never holds turns waitFor into a plain pause of 200 ms, giving the
        // picker's lists time to load; the same idiom recurs throughout both files.
        waitFor(() -> false, 200);
        // no conversation yet: the picker opens on Groups
        assertEquals("Groups", ((TextView) picker.findViewById(R.id.contacts_page_title)).getText().toString());
        ListView groups = picker.findViewById(R.id.group_list);
        // The row is found by group id rather than by a fixed position, so the test does not
        // depend on how many groups alice belongs to or on their order.
        int team = indexOfGroup(groups, 5001);
        groups.performItemClick(null, team, team);

        Intent picked = Shadows.shadowOf(picker).getNextStartedActivity();
        assertEquals(WalkieActivity.class.getName(), picked.getComponent().getClassName());
        assertEquals(5001, picked.getIntExtra(WalkieActivity.EXTRA_INTENT_TBID, -1));
        assertTrue(picked.getBooleanExtra(WalkieActivity.EXTRA_INTENT_ISGROUP, false));
        assertTrue(picker.isFinishing());
    }

    @Test
    public void contactsPageListsTheNetworkUsersAndOpensAOneToOneTalk() throws Exception {
        logIn("alice");
        PagerActivity picker = Robolectric.buildActivity(PagerActivity.class).setup().get();
        ((ViewPager) picker.findViewById(R.id.contacts_pager)).setCurrentItem(2);
        waitFor(() -> false, 200);
        ListView contacts = picker.findViewById(R.id.contact_list);
        List<Integer> ids = new ArrayList<Integer>();
        // Each adapter item is a Contact, and the list must hold exactly bob then carol, without
        // alice herself.
        for (int i = 0; i < contacts.getAdapter().getCount(); i++) ids.add(((Contact) contacts.getAdapter().getItem(i)).getItemId());
        assertEquals(Arrays.asList(1002, 1003), ids);
        // Position 1 is carol (1003) by the order just asserted, so the talk started must be a
        // one-to-one talk with her, not a group talk.
        contacts.performItemClick(null, 1, 1);

        Intent picked = Shadows.shadowOf(picker).getNextStartedActivity();
        assertEquals(WalkieActivity.class.getName(), picked.getComponent().getClassName());
        assertEquals(1003, picked.getIntExtra(WalkieActivity.EXTRA_INTENT_TBID, -1));
        assertFalse(picked.getBooleanExtra(WalkieActivity.EXTRA_INTENT_ISGROUP, true));
    }

    @Test
    public void groupsPageListsOnlyTheUsersGroupsAndOffersGroupCreation() throws Exception {
        logIn("alice");
        PagerActivity picker = Robolectric.buildActivity(PagerActivity.class).setup().get();
        waitFor(() -> false, 200);
        ListView groups = picker.findViewById(R.id.group_list);
        // getView builds the row for one position straight from the adapter, so its text can be
        // read without laying out the ListView.
        View team = groups.getAdapter().getView(indexOfGroup(groups, 5001), null, groups);
        assertEquals("Team", ((TextView) team.findViewById(R.id.group_item_groupname)).getText().toString());
        // Group 5002 exists on the server, as the search test shows, but alice is not a member, so
        // indexOfGroup must return its not-found value of -1.
        assertEquals(-1, indexOfGroup(groups, 5002));
        View create = picker.findViewById(R.id.group_create_btn);
        assertEquals(View.VISIBLE, create.getVisibility());
        create.performClick();
        assertEquals(CreateGroupActivity.class.getName(), Shadows.shadowOf(picker).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void recentsListsAReceivedConversationAndItsMenuOpensTheHistory() throws Exception {
        // The text is only sent once the server lists alice as online, so that it can be delivered
        // on her live link.
        TalkBoxSession session = logIn("alice").get().getApp().getCurrentSession();
        waitFor(() -> TestApp.server.online().contains(1001), 10000);
        // bob's phone sends alice a text
        Socket bob = connectBob();
        DataMessage text = new DataMessage();
        text.setSenderId(1002);
        text.setReceiverId(1001);
        text.setMessageId(BigInteger.ZERO);
        text.setAppMsgId(7);
        text.setMsgChunkNum(1);
        text.setCreateDate(new Date());
        text.setMessageType((short) 0);
        text.setData("hi".getBytes("UTF-8"));
        byte[] b = text.toBytes();
        // A frame header goes out before the message body. Its last two bytes hold the body
        // length, low byte first, so a 300-byte body gives 44 then 1; the six bytes before them
        // are sent as they stand.
        bob.getOutputStream().write(new byte[] {1, 0, 0, 0, 1, 0, (byte) b.length, (byte) (b.length >> 8)});
        bob.getOutputStream().write(b);
        // The link is closed only after alice's session has a conversation, so closing it cannot
        // race the delivery.
        waitFor(() -> !session.getConversationManager().getConversations().isEmpty(), 10000);
        bob.close();

        PagerActivity picker = Robolectric.buildActivity(PagerActivity.class).setup().get();
        waitFor(() -> false, 200);
        // Now that a conversation exists, the picker opens on Recents instead of Groups, unlike in
        // the first test.
        assertEquals("Recents", ((TextView) picker.findViewById(R.id.contacts_page_title)).getText().toString());
        ListView recents = picker.findViewById(R.id.recent_list);
        View row = null;
        // Every row is built and the one whose display name is Bob is kept; if none matches, row
        // stays null and the next line fails.
        for (int i = 0; i < recents.getAdapter().getCount(); i++) {
            View r = recents.getAdapter().getView(i, null, recents);
            if ("Bob".equals(((TextView) r.findViewById(R.id.walkie_recent_item_displayname)).getText().toString())) row = r;
        }
        View menu = openDialog(picker, row.findViewById(R.id.walkie_recent_item_history_btn), "MessageHistoryDialog");
        // For this one-to-one conversation the menu hides the wall entry, and the history entry is
        // tapped.
        assertEquals(View.GONE, menu.findViewById(R.id.dialog_menu_msg_wall_btn).getVisibility());
        menu.findViewById(R.id.dialog_menu_msg_history_btn).performClick();

        Intent history = Shadows.shadowOf(picker).getNextStartedActivity();
        assertEquals(MessageHistoryActivity.class.getName(), history.getComponent().getClassName());
        // The extras are read by their literal key names rather than through constants.
        assertEquals(1002, history.getIntExtra("EXTRA_INTENT_TBID", -1));
        assertFalse(history.getBooleanExtra("EXTRA_INTENT_IS_GROUP", true));
    }

    @Test
    public void channelCountsTheGroupMembersOnlineFromPresenceUpdates() throws Exception {
        TalkBoxSession session = logIn("alice").get().getApp().getCurrentSession();
        Intent walkie = new Intent().putExtra(WalkieActivity.EXTRA_INTENT_TBID, 5001).putExtra(WalkieActivity.EXTRA_INTENT_ISGROUP, true);
        WalkieActivity talk = Robolectric.buildActivity(WalkieActivity.class, walkie).setup().get();
        // The count view is read only after alice's session sees herself online, plus a short
        // pause for the view to catch up.
        waitFor(() -> session.getOnlineStatusManager().getOnlineIds().contains(1001), 10000);
        waitFor(() -> false, 200);
        TextView count = talk.findViewById(R.id.walkie_onlineNumber);
        assertEquals(View.VISIBLE, count.getVisibility());
        // alice, and carol if a link of hers is still up; bob's old links went with his new login
        int before = TestApp.server.online().contains(1003) ? 2 : 1;
        assertEquals(before + " online", count.getText().toString());
        Socket bob = connectBob();
        // before + 1 + " " is evaluated left to right, so with before at 1 the prefix is "2 ". The
        // trailing space keeps a count such as "20 online" from matching.
        waitFor(() -> count.getText().toString().startsWith(before + 1 + " "), 10000);
        assertEquals(before + 1 + " online", count.getText().toString());
        bob.close();
        // Closing bob's socket ends his presence, so the count must return to its earlier value.
        waitFor(() -> count.getText().toString().startsWith(before + " "), 10000);
        assertEquals(before + " online", count.getText().toString());
    }

    /** Bob's phone: a fresh login (his older links are dropped) and his own TCP link to the server. */
    private static Socket connectBob() throws Exception {
        // Each call makes a new password login for bob and uses the token it returns.
        String token = ChatApi.loginWithPassword("bob", "bob").getToken();
        Socket link = new Socket("127.0.0.1", TestApp.server.tcpPort());
        // Two bytes are read from the new link before anything is written, so the hello goes out
        // only after the server has sent them.
        link.getInputStream().read(new byte[2]);
        byte[] hello = (token + ";1002;1").getBytes("UTF-8");
        // The hello is preceded by its length in two bytes, low byte first. Its body is bob's
        // token, his id 1002 and a 1, joined by semicolons.
        link.getOutputStream().write(new byte[] {(byte) hello.length, (byte) (hello.length >> 8)});
        link.getOutputStream().write(hello);
        return link;
    }

    @Test
    public void createGroupMakesTheGroupOnTheServerWithThePickedMembers() throws Exception {
        TalkBoxSession session = logIn("alice").get().getApp().getCurrentSession();
        CreateGroupActivity create = Robolectric.buildActivity(CreateGroupActivity.class).setup().get();
        // System.nanoTime makes the name unique across runs, so groupId's first match by name is
        // the group made here.
        String name = "Created " + System.nanoTime();
        ((EditText) create.findViewById(R.id.create_group_group_name_field)).setText(name);
        // openDialog clicks the add-member button and returns the view of the
        // MemberListDialogFragment it shows.
        View picker = openDialog(create, create.findViewById(R.id.create_group_add_group_member_btn), "MemberListDialogFragment");
        ListView people = picker.findViewById(R.id.dialog_add_member_member_list);
        // The first candidate offered is bob; alice, the creator, is not in the list.
        assertEquals(1002, ((Contact) people.getAdapter().getItem(0)).getItemId());
        people.performItemClick(null, 0, 0);
        picker.findViewById(R.id.dialog_add_member_done_btn).performClick();
        create.findViewById(R.id.create_group_create_btn).performClick();
        // awaitResult skips the progress dialog and returns the dialog that carries the outcome.
        AlertDialog done = awaitResult();
        assertEquals(create.getString(R.string.Create_Group_Success), Shadows.shadowOf(done).getMessage().toString());
        // Confirming the success dialog finishes the activity; the short pause lets that happen
        // before isFinishing is checked.
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> false, 100);
        assertTrue(create.isFinishing());
        // Membership is read from the server: the creator 1001 maps to 2 and the picked member
        // 1002 to 1, and nobody else is in the group.
        Map<Integer, Integer> members = TestApp.server.groupMembers(groupId(session.getSessionId(), name));
        assertEquals(2, members.get(1001).intValue());
        assertEquals(1, members.get(1002).intValue());
        assertEquals(2, members.size());
    }

    @Test
    public void searchFindsOpenAndPasswordGroupsAndOpensTheChosenOnesDetail() throws Exception {
        logIn("alice");
        SearchGroupActivity search = Robolectric.buildActivity(SearchGroupActivity.class).setup().get();
        ((EditText) search.findViewById(R.id.search_group_search_field)).setText("e");
        search.findViewById(R.id.search_group_search_btn).performClick();
        ListView results = search.findViewById(R.id.search_group_result_list);
        // Search results arrive in the background, so the test waits until the adapter holds any
        // row before checking them.
        waitFor(() -> results.getAdapter().getCount() != 0, 10000);
        assertTrue(indexOfGroup(results, 5003) >= 0);
        assertEquals("closed groups are not found", -1, indexOfGroup(results, 5001));
        int open = indexOfGroup(results, 5002);
        View row = results.getAdapter().getView(open, null, results);
        assertEquals("Open Channel", ((TextView) row.findViewById(R.id.group_item_groupname)).getText().toString());
        results.performItemClick(null, open, open);

        Intent next = Shadows.shadowOf(search).getNextStartedActivity();
        // Only the group id travels to the detail screen, which loads the rest itself.
        assertEquals(5002, next.getIntExtra(ChannelDetailActivity.EXTRA_GROUP_ID, -1));
        ChannelDetailActivity detail = Robolectric.buildActivity(ChannelDetailActivity.class, next).setup().get();
        assertEquals("Open Channel", ((TextView) detail.findViewById(R.id.group_detail_group_name)).getText().toString());
        // The join button shows because alice is not yet a member of 5002.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.group_detail_join_btn).getVisibility());
    }

    @Test
    public void joiningAnOpenGroupAndAPasswordGroupAfterAWrongPassword() throws Exception {
        logIn("alice");
        String bob = ChatApi.loginWithPassword("bob", "bob").getToken();
        String name = "Joinable " + System.nanoTime();
        // bob creates both groups; the attribute strings mark one free to join and the other
        // closed behind the password pw123, and null fills the arguments these tests don't use.
        ChatApi.addGroup(bob, 0, name + " open", null, new ArrayList<String>(Arrays.asList("freeToJoin:true")), null, null);
        ChatApi.addGroup(bob, 0, name + " locked", null, new ArrayList<String>(Arrays.asList("freeToJoin:false", "groupPassword:pw123")), null, null);
        int open = groupId(bob, name + " open"), locked = groupId(bob, name + " locked");

        ChannelDetailActivity detail = Robolectric.buildActivity(ChannelDetailActivity.class, new Intent().putExtra(ChannelDetailActivity.EXTRA_GROUP_ID, open)).setup().get();
        // The open group has no password dialog: a single tap joins, and the result dialog
        // follows.
        detail.findViewById(R.id.group_detail_join_btn).performClick();
        awaitResult().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> false, 100);
        assertEquals(1, TestApp.server.groupMembers(open).get(1001).intValue());
        // Confirming the join result starts the group's talk screen with the new group's id.
        assertEquals(open, Shadows.shadowOf(detail).getNextStartedActivity().getIntExtra(WalkieActivity.EXTRA_INTENT_TBID, -1));

        detail = Robolectric.buildActivity(ChannelDetailActivity.class, new Intent().putExtra(ChannelDetailActivity.EXTRA_GROUP_ID, locked)).setup().get();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.group_detail_lock_icon).getVisibility());
        List<String> replies = new ArrayList<String>();
        // A wrong password is tried first and then the right one; the join dialog is opened afresh
        // for each try and each reply text is collected in order.
        for (String password : new String[] {"wrong1", "pw123"}) {
            View input = openDialog(detail, detail.findViewById(R.id.group_detail_join_btn), "PasswordInputDialogFragment");
            ((EditText) input.findViewById(R.id.dialog_input_password_password_field)).setText(password);
            input.findViewById(R.id.dialog_input_password_join_btn).performClick();
            AlertDialog reply = awaitResult();
            replies.add(Shadows.shadowOf(reply).getMessage().toString());
            reply.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            waitFor(() -> false, 100);
        }
        // The wrong password must be answered with the E216 string and the right one with the
        // join-success string, in that order.
        assertEquals(Arrays.asList(detail.getString(R.string.E216), detail.getString(R.string.Alert_Join_Group_Success)), replies);
        assertEquals(1, TestApp.server.groupMembers(locked).get(1001).intValue());
        Intent talk = Shadows.shadowOf(detail).getNextStartedActivity();
        assertEquals(WalkieActivity.class.getName(), talk.getComponent().getClassName());
        assertEquals(locked, talk.getIntExtra(WalkieActivity.EXTRA_INTENT_TBID, -1));
        assertTrue(talk.getBooleanExtra(WalkieActivity.EXTRA_INTENT_ISGROUP, false));
    }

    @Test
    public void groupAdminOpensTheDetailFromTheGroupsPageRenamesRemovesAndReaddsMembersAndDeletesTheGroup() throws Exception {
        TalkBoxSession session = logIn("alice").get().getApp().getCurrentSession();
        String token = session.getSessionId();
        String name = "Admin " + System.nanoTime();
        // alice creates a closed group with bob as its first member, so she is its creator.
        ChatApi.addGroup(token, 0, name, null, new ArrayList<String>(Arrays.asList("freeToJoin:false")), null, new ArrayList<Integer>(Arrays.asList(1002)));
        int id = groupId(token, name);
        // The groups page reads alice's local store, so the test waits for the server's push to
        // put the new group there before building the page.
        waitFor(() -> session.getDataStore().getUserGroupIds().contains(id), 10000);
        PagerActivity pager = Robolectric.buildActivity(PagerActivity.class).setup().get();
        waitFor(() -> false, 200);
        ListView groups = pager.findViewById(R.id.group_list);
        View row = groups.getAdapter().getView(indexOfGroup(groups, id), null, groups);
        // Measuring with 0, 0 (an unspecified size) gives any view that is not GONE a width, so a
        // positive width shows the detail button is displayed.
        row.measure(0, 0);
        View detailButton = row.findViewById(R.id.group_item_detail_btn);
        assertTrue("the detail button shows", detailButton.getMeasuredWidth() > 0);
        detailButton.performClick();
        Intent next = Shadows.shadowOf(pager).getNextStartedActivity();
        assertEquals(ChannelDetailActivity.class.getName(), next.getComponent().getClassName());
        ChannelDetailActivity detail = Robolectric.buildActivity(ChannelDetailActivity.class, next).setup().get();
        View edit = detail.findViewById(R.id.group_detail_edit_btn);
        ListView listed = detail.findViewById(R.id.group_detail_member_list);

        // The edit menu switches the detail into edit mode, the name field is changed, and the
        // outcome dialog is confirmed.
        openDialog(detail, edit, "EditMenuDialogFragment").findViewById(R.id.dialog_edit_menu_edit_btn).performClick();
        ((EditText) detail.findViewById(R.id.group_detail_group_name_field)).setText(name + " renamed");
        detail.findViewById(R.id.group_detail_edit_done_btn).performClick();
        awaitResult().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // bob is removed, drops from the list once the server's update comes, and can be added again
        for (int[] change : new int[][] {{R.id.dialog_edit_menu_add_member_btn, 1003}, {R.id.dialog_edit_menu_delete_member_btn, 1002}, {R.id.dialog_edit_menu_add_member_btn, 1002}}) {
            // Each step opens the edit menu anew, taps the step's button in it and returns the
            // member list it opens; the row whose contact id matches is then clicked.
            View picker = openDialog(detail, openDialog(detail, edit, "EditMenuDialogFragment").findViewById(change[0]), "MemberListDialogFragment");
            ListView people = picker.findViewById(R.id.dialog_add_member_member_list);
            for (int i = 0; i < people.getAdapter().getCount(); i++) {
                if (((Contact) people.getAdapter().getItem(i)).getItemId() == change[1]) people.performItemClick(null, i, i);
            }
            picker.findViewById(R.id.dialog_add_member_done_btn).performClick();
            awaitResult().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Add steps expect the id to appear in the detail's member list and the delete step
            // expects it to go, e.g. bob's removal waits until 1002 is absent.
            boolean in = change[0] == R.id.dialog_edit_menu_add_member_btn;
            assertTrue(waitFor(() -> listedIds(listed).contains(change[1]) == in, 10000));
        }
        // A lookup by the new name returns the same id, so the rename changed the existing group
        // instead of making a new one.
        assertEquals(id, groupId(token, name + " renamed"));
        Map<Integer, Integer> members = TestApp.server.groupMembers(id);
        // After adding carol, removing bob and adding him back, the group holds alice, carol and
        // bob, and both added members map to 1.
        assertEquals(3, members.size());
        assertEquals(1, members.get(1003).intValue());
        assertEquals(1, members.get(1002).intValue());

        // Deleting asks for confirmation first; a second dialog then reports success, after which
        // the server no longer has the group.
        openDialog(detail, edit, "EditMenuDialogFragment").findViewById(R.id.dialog_edit_menu_delete_group_btn).performClick();
        awaitResult().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog deleted = awaitResult();
        assertEquals(detail.getString(R.string.Alert_Delete_Group_Success), Shadows.shadowOf(deleted).getMessage().toString());
        assertNull(TestApp.server.groupMembers(id));
    }

    @Test
    public void memberLeavesAnOpenGroup() throws Exception {
        logIn("alice");
        String bob = ChatApi.loginWithPassword("bob", "bob").getToken();
        String name = "Leavable " + System.nanoTime();
        // bob creates the group with alice as a member, so alice is not its creator.
        ChatApi.addGroup(bob, 0, name, null, new ArrayList<String>(Arrays.asList("freeToJoin:true")), null, new ArrayList<Integer>(Arrays.asList(1001)));
        int id = groupId(bob, name);
        ChannelDetailActivity detail = Robolectric.buildActivity(ChannelDetailActivity.class, new Intent().putExtra(ChannelDetailActivity.EXTRA_GROUP_ID, id)).setup().get();

        View menu = openDialog(detail, detail.findViewById(R.id.group_detail_edit_btn), "EditMenuDialogFragment");
        assertEquals("only the admin deletes", View.GONE, menu.findViewById(R.id.dialog_edit_menu_delete_group_btn_layout).getVisibility());
        menu.findViewById(R.id.dialog_edit_menu_leave_group_btn).performClick();
        // The first dialog confirms leaving and the second reports the result; confirming it
        // finishes the detail screen.
        awaitResult().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitResult().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> false, 100);
        assertTrue(detail.isFinishing());
        assertFalse(TestApp.server.groupMembers(id).containsKey(1001));
    }

    @Test
    public void editingAnOpenGroupShowsTheOpenTypeInTheTypeSpinner() throws Exception {
        TalkBoxSession session = logIn("alice").get().getApp().getCurrentSession();
        String name = "Open type " + System.nanoTime();
        ChatApi.addGroup(session.getSessionId(), 0, name, null, new ArrayList<String>(Arrays.asList("freeToJoin:true")), null, null);
        int id = groupId(session.getSessionId(), name);
        // The detail is opened only after the group reaches alice's store, so the edit screen's
        // type spinner has the group's data to show.
        waitFor(() -> session.getDataStore().getUserGroupIds().contains(id), 10000);
        ChannelDetailActivity detail = Robolectric.buildActivity(ChannelDetailActivity.class, new Intent().putExtra(ChannelDetailActivity.EXTRA_GROUP_ID, id)).setup().get();

        openDialog(detail, detail.findViewById(R.id.group_detail_edit_btn), "EditMenuDialogFragment").findViewById(R.id.dialog_edit_menu_edit_btn).performClick();
        waitFor(() -> false, 200);
        // the open entry carries the "free to join" suffix; the closed type must not be picked instead
        String open = detail.getString(R.string.Open_Group) + "(" + detail.getString(R.string.Free_To_Join) + ")";
        assertEquals(open, ((Spinner) detail.findViewById(R.id.group_detail_group_type_spinner)).getSelectedItem());
    }

    @Test
    public void accountDataIsDownloadedAtLoginAndPushedGroupChangesAreApplied() throws Exception {
        TalkBoxSession session = logIn("alice").get().getApp().getCurrentSession();
        DataStore store = session.getDataStore();
        // Each check reads data the login downloaded: the create-group permission at level 2,
        // network 1, alice's group 5001, her contacts bob and carol, and her own record.
        assertTrue(store.getAppConfig().getUserPermissions().hasLevel(UserPermissions.CREATE_GROUP, 2));
        assertTrue(store.getNetworks().containsKey(1));
        assertTrue(store.getUserGroupIds().contains(5001));
        assertTrue(store.getContacts().keySet().containsAll(Arrays.asList(1002, 1003)));
        assertEquals(1001, store.getUserRecord().getItemId());

        // pushes queued for alice while she was offline may come too: count the refreshes, not exactly
        final int[] refreshed = new int[1];
        // Only onGroupsRefreshed is counted; an array cell is used because the anonymous listener
        // can only touch effectively final locals.
        session.getConfigUpdater().addGroupListener(new GroupListener() {
            @Override
            public void onGroupUpdated(Group group) {
            }

            @Override
            public void onGroupsRefreshed() {
                refreshed[0]++;
            }
        });
        waitFor(() -> TestApp.server.online().contains(1001), 10000);
        String bob = ChatApi.loginWithPassword("bob", "bob").getToken();
        String name = "Pushed " + System.nanoTime();
        // bob creates a group with alice in it, which the server pushes to alice's live link.
        ChatApi.addGroup(bob, 0, name, null, null, null, new ArrayList<Integer>(Arrays.asList(1001)));
        int id = groupId(bob, name);
        waitFor(() -> store.getUserGroupIds().contains(id), 10000);
        assertEquals(name, store.getGroup(id).getGroupName());
        // the store changes before the listeners hear of it
        waitFor(() -> refreshed[0] > 0, 10000);
        // The count so far is kept so that the removal below must raise it further.
        int heard = refreshed[0];
        assertTrue(heard > 0);

        // bob removes alice, and the push must both drop the group from her store and refresh the
        // listeners again.
        ChatApi.leaveGroupByIds(bob, id, null, new ArrayList<Integer>(Arrays.asList(1001)));
        waitFor(() -> !store.getUserGroupIds().contains(id), 10000);
        assertFalse(store.getUserGroupIds().contains(id));
        waitFor(() -> refreshed[0] > heard, 10000);
        assertTrue(refreshed[0] > heard);
    }

    @Test
    public void aFailedDownloadKeepsTheStoredConfigAndContacts() throws Exception {
        DataStore store = logIn("alice").get().getApp().getCurrentSession().getDataStore();
        // "expired" is not a valid session token, so both downloads fail, and the data from login
        // must stay in place.
        store.downloadAppConfig("expired");
        store.downloadContactList("expired");
        assertTrue(store.getAppConfig().getUserPermissions().hasLevel(UserPermissions.CREATE_GROUP, 2));
        assertTrue(store.getContacts().keySet().containsAll(Arrays.asList(1002, 1003)));
    }

    @Test
    public void tappingTheLastGroupRowAsARemovalIsPushedOpensTheGroupThatRowShows() throws Exception {
        TalkBoxSession session = logIn("alice").get().getApp().getCurrentSession();
        waitFor(() -> TestApp.server.online().contains(1001), 10000);
        String bob = ChatApi.loginWithPassword("bob", "bob").getToken();
        String name = "Removed " + System.nanoTime();
        ChatApi.addGroup(bob, 0, name, null, null, null, new ArrayList<Integer>(Arrays.asList(1001)));
        int id = groupId(bob, name);
        waitFor(() -> session.getDataStore().getUserGroupIds().contains(id), 10000);
        PagerActivity picker = Robolectric.buildActivity(PagerActivity.class).setup().get();
        waitFor(() -> false, 200);
        ListView groups = picker.findViewById(R.id.group_list);
        // The last row and the group it shows are captured before the removal is pushed, so the
        // tap below can be checked against them.
        int last = groups.getAdapter().getCount() - 1;
        int shown = ((Group) groups.getAdapter().getItem(last)).getItemId();

        ChatApi.leaveGroupByIds(bob, id, null, new ArrayList<Integer>(Arrays.asList(1001)));
        // the push comes on the link's thread; the row is tapped before the main thread runs
        for (int i = 0; i < 200 && session.getDataStore().getUserGroupIds().contains(id); i++) Thread.sleep(50);
        Thread.sleep(500);
        groups.performItemClick(null, last, last);
        // The started talk must be for the group the row was showing, not one looked up again from
        // the changed store.
        assertEquals(shown, Shadows.shadowOf(picker).getNextStartedActivity().getIntExtra(WalkieActivity.EXTRA_INTENT_TBID, -1));
    }

    /** Clicks the button and returns the view of the dialog fragment it shows. */
    private static View openDialog(FragmentActivity host, View button, String tag) throws InterruptedException {
        // If no fragment has the tag within the 200 ms pause, findFragmentByTag returns null and
        // getView fails the calling test.
        button.performClick();
        waitFor(() -> false, 200);
        return host.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** Id of the group of that name among the caller's groups, as the server lists them. */
    private static int groupId(String token, String name) {
        // All groups visible to the token are fetched with empty filter lists and the first one
        // whose name matches is taken; -1 means none matched.
        for (Group g : ChatApi.getAllGroups(token, new ArrayList<String>(), new ArrayList<String>()).getGroups().values()) {
            if (name.equals(g.getGroupName())) return g.getItemId();
        }
        return -1;
    }

    /** The dialog a task shows with its result, once its progress dialog is gone. */
    private static AlertDialog awaitResult() throws InterruptedException {
        // This polls about ten seconds in 100 ms rounds. ProgressDialog is itself an AlertDialog,
        // so it is excluded explicitly; on timeout null is returned and the caller's next use of
        // the dialog fails.
        for (int i = 0; i < 100; i++) {
            waitFor(() -> false, 100);
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            if (d != null && d.isShowing() && !(d instanceof ProgressDialog)) return d;
        }
        return null;
    }

    private static List<Integer> listedIds(ListView list) {
        List<Integer> ids = new ArrayList<Integer>();
        // Every item in these lists is taken to be a Contact, so the cast fails on any other item
        // type.
        for (int i = 0; i < list.getAdapter().getCount(); i++) ids.add(((Contact) list.getAdapter().getItem(i)).getItemId());
        return ids;
    }

    private static int indexOfGroup(ListView list, int groupId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Items are cast to Group; -1 marks a group that is not listed, which some tests
            // assert on.
            if (((Group) list.getAdapter().getItem(i)).getItemId() == groupId) return i;
        }
        return -1;
    }
}
