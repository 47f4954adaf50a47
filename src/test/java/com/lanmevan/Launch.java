/*
 * Prints the app's view of an account rather than checking it. The run logs the account given in
 * system properties in to the server at the given port and waits for the buddy list. It then
 * prints the user line, each buddy group with its members and their statuses, and each entry of
 * the group list to standard output.
 */
package com.lanmevan;

import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app in its host against the chat-server stand-in that the README starts.
 * mvn -q test -Dtest=Launch -Daccount=10001 -Dpassword=111111 [-Dport=8000]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void run() throws Exception {
		// The port comes from the port property and defaults to 8000.
		AppHost host = new AppHost(System.getProperty("port", "8000"));
		host.login(System.getProperty("account", "10001"), System.getProperty("password", "111111"));
		host.until(() -> host.last(aQQActivity.class) != null);
		aQQActivity main = host.last(aQQActivity.class);
		ExpandableListView buddies = main.findViewById(R.id.user_list_view);
		host.until(() -> buddies.getExpandableListAdapter() != null);
		long end = System.currentTimeMillis() + 5000; // lets the friend data, remarks and signatures arrive
		// The wait condition only turns true after the deadline, so the wait lasts about five
		// seconds.
		host.until(() -> System.currentTimeMillis() > end);
		System.out.println("user: " + AppHost.texts(main.findViewById(R.id.user_info)) + "/ " + AppHost.texts(main.findViewById(R.id.user_signature)));
		ExpandableListAdapter a = buddies.getExpandableListAdapter();
		for (int g = 0; g < a.getGroupCount(); g++) {
			System.out.println(AppHost.texts(a.getGroupView(g, true, null, buddies)));
			for (int c = 0; c < a.getChildrenCount(g); c++)
				System.out.println("    " + AppHost.texts(a.getChildView(g, c, false, null, buddies)) + "(" + com.lanmevan.util.Utils.getStatus(((com.lanmevan.bean.QQBuddy) a.getChild(g, c)).getStatus()) + ")");
		}
		ListView groups = main.findViewById(R.id.qqgroup_list_view);
		// After the wait, the group list's adapter is read without a null check.
		for (int i = 0; i < groups.getAdapter().getCount(); i++)
			System.out.println("cluster: " + AppHost.texts(groups.getAdapter().getView(i, null, groups)));
		host.close();
	}
}
