package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Rules the contact, group and channel screens rest on: what the directory replies give on an error,
 * which fields the application reply makes the app ask for, and whom the network levels let a user
 * reach.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectoryRepliesTest {

    @Test
    public void errorRepliesGiveTheCodesAndNoDirectoryData() throws Exception {
        // The codes arrive as strings and are read as integers. org.json accepts the single
        // quotes.
        String reply = "{'error':{'code':'2','msgCode':'110','message':'group not found'},'timestamp':'7'}";
        GroupListResponse groups = GroupListResponse.parseGroupsWith(new JSONObject(reply), false);
        GroupList found = GroupList.createListWithFlag(new JSONObject(reply), false);
        UserList users = UserList.createListWithFlag(new JSONObject(reply), false);
        NetworkList networks = NetworkList.createListWithFlag(new JSONObject(reply), false);
        GroupInfoResponse application = GroupInfoResponse.fromJson(new JSONObject(reply));
        // All five reply types share ApiResponse's error fields, so one loop checks them all.
        for (ApiResponse r : new ApiResponse[] {groups, found, users, networks, application}) {
            assertFalse(r.isSuccess());
            assertEquals(2, r.getErrorCode().intValue());
            assertEquals(110, r.getMsgCode().intValue());
        }
        // On an error the directory data is null, not an empty list.
        assertNull(groups.getGroups());
        assertNull(found.getGroups());
        assertNull(users.getUsers());
        assertNull(networks.getNetworks());
        assertNull(application.getGroupPermissions());
        // no reply at all (the link failed) is no success either
        assertFalse(GroupListResponse.parseGroupsWith(null, false).isSuccess());
        assertNull(GroupList.createListWithFlag(null, false).getGroups());
    }

    @Test
    public void applicationReplyAsksForTheGroupAndProfileFieldsTheScreensRead() throws Exception {
        // The groupFields ids land in getMemberIds. The pending ids are the fixed fields the
        // screens read, whatever groupFields holds. OPEN_GROUP_ENABLED arrives as the string
        // "true".
        GroupInfoResponse application = GroupInfoResponse.fromJson(new JSONObject("{'data':{'name':'Net',"
                + "'groupFields':[{'id':'topic','name':'Topic','type':'FIELD_TEXT'}],'configuration':{'OPEN_GROUP_ENABLED':'true'}}}"));
        // groups are then fetched with creator, open and password fields, users with gender, title and phone
        assertEquals(new HashSet<String>(Arrays.asList("groupCreatorID", "freeToJoin", "groupPasswordEnabled")),
                new HashSet<String>(application.getGroupPermissions().getPendingMemberIds()));
        assertEquals(Arrays.asList("topic"), application.getGroupPermissions().getMemberIds());
        assertEquals(new HashSet<String>(Arrays.asList("gender", "title", "phone")),
                new HashSet<String>(application.getUserPermissions().getPendingMemberIds()));
        assertTrue(application.getGroupInfo().isOpenGroupEnabled());
    }

    @Test
    public void networkLevelsDecideWhomTheUserReachesAndWhetherHeMayCreateGroups() throws Exception {
        GroupInfoResponse application = GroupInfoResponse.fromJson(new JSONObject(
                "{'data':{'networkPermissions':{'SEND_PRIVATE_MSG':[2],'CREATE_GROUP':[2]}}}"));
        UserPermissions levels = application.getNetworkPermissions();
        // hasLevel is true only for a level listed under that permission. A permission absent from
        // the reply, like MANAGE_USERS here, grants no level.
        assertTrue(levels.hasLevel(UserPermissions.CREATE_GROUP, 2));
        assertFalse(levels.hasLevel(UserPermissions.CREATE_GROUP, 1));
        assertFalse(levels.hasLevel(UserPermissions.MANAGE_USERS, 2));

        // network 1: the user (1001) is a plain member, so only members who may send privately are
        // reached; network 2: he may, so every member is; network 3: he is barred (negative level)
        NetworkList networks = NetworkList.createListWithFlag(new JSONObject("{'data':["
                + "{'networkId':1,'user':[{'tbId':1001,'permissionLevel':1},{'tbId':1002,'permissionLevel':2},{'tbId':1003,'permissionLevel':1}]},"
                + "{'networkId':2,'user':[{'tbId':1001,'permissionLevel':2},{'tbId':1004,'permissionLevel':1}]},"
                + "{'networkId':3,'user':[{'tbId':1001,'permissionLevel':-1},{'tbId':1005,'permissionLevel':2}]}]}"), false);
        // Reachability needs both files: the stored config for the SEND_PRIVATE_MSG levels and the
        // saved networks for the members.
        DataStore store = new DataStore(1001, RuntimeEnvironment.getApplication(), null);
        store.writeJson(new ConfigBundle(application.getGroupInfo(), levels, application.getGroupPermissions(),
                application.getUserPermissions()), DataStore.APP_CONFIG_FILE);
        store.saveNetworks(networks.getNetworks());
        // Network 1: 1001 has level 1, not in [2], so only 1002 (level 2) is reached. Network 2:
        // he has level 2, so 1004 is reached. Network 3: his level is -1, so no one is. The user
        // himself is never in the result.
        assertEquals(new HashSet<Integer>(Arrays.asList(1002, 1004)), new HashSet<Integer>(store.getReachableNetworkIds()));
    }
}
