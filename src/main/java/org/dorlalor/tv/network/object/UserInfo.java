/*
 * Reads or stores the IPTV user tied to a device's MacAddress through two back end scripts that
 * take form fields. Both calls go through one ObjectRequest, whose reply refills the caller's list
 * with the stored user. An empty reply leaves the list empty. The list is updated on the main
 * thread before the handler is told.
 */
package org.dorlalor.tv.network.object;

import java.util.ArrayList;
import java.util.List;

import org.dorlalor.tv.utils.Constant;

/**
 * The IPTV user that the back end stores for a MacAddress: a line "Username<tab>Password", or
 * nothing when none is stored. Both scripts answer with the stored user.
 */
public class UserInfo {

    private static final String GET_USER_URL = Constant.DEVICEID_FOLDER_URL + "getUser.php";
    private static final String SAVE_USER_URL = Constant.DEVICEID_FOLDER_URL + "saveUser.php";

    public String Username;
    public String Password;

    public static void getUser(String macAddress, ArrayList<UserInfo> userList, ObjectHttpResponseHandler handler) {
        // Sends only the MacAddress; the reply is the user currently stored for it.
        request(GET_USER_URL, userList, handler, "MacAddress", macAddress);
    }

    public static void saveUser(String macAddress, String username, String password,
                                ArrayList<UserInfo> userList, ObjectHttpResponseHandler handler) {
        // Sends the MacAddress with the new username and password, and the reply holds the user as
        // stored afterwards.
        request(SAVE_USER_URL, userList, handler, "MacAddress", macAddress, "Username", username, "Password", password);
    }

    private static void request(String url, final ArrayList<UserInfo> userList, ObjectHttpResponseHandler handler,
                                String... namesAndValues) {
        new ObjectRequest(url, handler, namesAndValues) {
            @Override
            void onObjects(List<String[]> objects) {
                // The list is cleared first, so it holds exactly the users in the reply: none when
                // nothing is stored, otherwise one per line.
                userList.clear();
                for (String[] fields : objects) {
                    UserInfo user = new UserInfo();
                    user.Username = fields[0];
                    // The second tab-separated field is the password; the first is the username.
                    user.Password = fields[1];
                    userList.add(user);
                }
            }
        }.execute();
    }
}
