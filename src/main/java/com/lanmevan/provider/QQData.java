/*
 * Reads and writes one account's QQ data through Android content providers: buddy groups, buddies,
 * QQ groups with their members, and a recent-contacts list. Every query, update and delete is
 * scoped by the account text held in mUser, which the constructor and setUer set. getBuddys fills
 * three caches at once: a grouped list, a QQ-to-group map and a QQ-to-buddy map. The two map
 * getters only return those caches, so getBuddys must run first. Save methods turn bean getters
 * into ContentValues rows for insert or bulkInsert, and every write method is synchronized on the
 * instance while reads are not.
 */
package com.lanmevan.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.lanmevan.bean.BuddyGroup;
import com.lanmevan.bean.QQBuddy;
import com.lanmevan.bean.QQGroup;
import com.lanmevan.bean.QQGroupMember;
import com.lanmevan.bean.SortList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 腾迅QQ数据操作
 */
public class QQData {

	public final static int PAGE_SIZE = 20;
	public final static int RECENT_SIZE = 2;
	
	private ContentResolver mContent;
	/**
	 * Account number kept as text because it is passed as the selection argument for the "user"
	 * column in every provider call below.
	 */
	private String mUser;

	/**
	 * 以用户帐号为QQ数据操作类
	 * @param context
	 * @param user
	 */
	public QQData(Context context, int user) {
		mContent = context.getContentResolver();
		mUser = user + "";
	}

	/**
	 * 设置用户帐号
	 * @param user
	 */
	public void setUer(int user) {
		// Only later calls see the new account. Lists and maps already cached for the previous
		// account stay until their loading method runs again.
		mUser = user + "";
	}
	
	/**
	 * Replaced with a fresh list on each getBuddyGroups call, so callers holding the old list keep
	 * the old data.
	 */
	private List<BuddyGroup> mBuddyGroups = null;

	public List<BuddyGroup> getBuddyGroups() {
		Cursor cur = mContent.query(BuddyGroupProvider.CONTENT_URI, BuddyGroup.PROJECTION, 
				"user=?", new String[] { mUser }, "group_seq asc");
		mBuddyGroups = new ArrayList<BuddyGroup>();
		// A null or empty cursor yields an empty list, never null.
		if(cur != null && cur.getCount() > 0) {
			cur.moveToFirst();
			while (!cur.isAfterLast()) {
				mBuddyGroups.add(new BuddyGroup(cur));
				cur.moveToNext();
			}
		}
		if(cur != null) {
			cur.close();
		}
		return mBuddyGroups;
	} 

	public QQBuddy getBuddy(int qq) {
		QQBuddy buddy = null;
		Cursor cur = mContent.query(BuddyProvider.CONTENT_URI, QQBuddy.PROJECTION, 
				"user=? and qq=?", new String[] { mUser, qq + "" }, "");
		// Returns null when no row matches. If several rows match, only the first is turned into a
		// QQBuddy.
		if(cur != null && cur.getCount() > 0) {
			cur.moveToFirst();
			buddy = new QQBuddy(cur);
			cur.close();
		} else {
			if(cur != null) {
				cur.close();
			}
		}
		return buddy;
	}
	
	/**
	 * One SortList per run of rows with the same group value, rebuilt by getBuddys.
	 */
	private List<SortList<QQBuddy>> mBuddyList = null;
	private Map<Integer, Integer> mBuddyGroupMap = null; //QQ号与分组对应关系
	/**
	 * Keyed by QQ number. A later row with the same number replaces the earlier entry here and in
	 * mBuddyGroupMap.
	 */
	private Map<Integer, QQBuddy> mBuddyMap = null;
	
	/**
	 * 取QQ好友列表以及对应分组关系
	 * @return
	 */
	@SuppressWarnings("unchecked") 
	public List<SortList<QQBuddy>> getBuddys() {
		// Sorting by group_seq is what makes the grouping below work. A new SortList opens only
		// when column 1 changes from the previous row, so rows of one group must be adjacent.
		Cursor cur = mContent.query(BuddyProvider.CONTENT_URI, QQBuddy.PROJECTION, 
				"user=?", new String[] { mUser }, "group_seq asc");
		int group = -1;
		SortList<QQBuddy> buddyGroup = null;
		QQBuddy buddy = null;
		mBuddyList = new ArrayList<SortList<QQBuddy>>();
		mBuddyGroupMap = new HashMap<Integer, Integer>();
		mBuddyMap = new HashMap<Integer, QQBuddy>();
		
		if(cur != null && cur.getCount() > 0) {
			cur.moveToFirst();
			while (!cur.isAfterLast()) {
				// Example: rows with group values 0, 0, 2 give two SortLists, [first, second] and
				// [third], and map entries first→0, second→0, third→2.
				if(group != cur.getInt(1)) {
					buddyGroup = new SortList<QQBuddy>();
					mBuddyList.add(buddyGroup);
					group = cur.getInt(1);
				} 
				buddy = new QQBuddy(cur);
				buddyGroup.add(buddy); 
				mBuddyGroupMap.put(buddy.getQQ(), group);
				mBuddyMap.put(buddy.getQQ(), buddy);
				cur.moveToNext();
			}
		}

		if(cur != null) {
			cur.close();
		}
		return mBuddyList;
	}
	
	private List<QQGroup> mQQGroups = null;
	
	/**
	 * 取QQ群列表
	 * @return
	 */
	public List<QQGroup> getQQGroups() {
		// Rows come back in no requested order.
		Cursor cur = mContent.query(QQGroupProvider.CONTENT_URI, QQGroup.PROJECTION, 
				"user=?", new String[] { mUser }, "");
		mQQGroups = new ArrayList<QQGroup>();
		if(cur != null && cur.getCount() > 0) {
			cur.moveToFirst();
			while (!cur.isAfterLast()) {
				mQQGroups.add(new QQGroup(cur));
				cur.moveToNext();
			}
		}
		if(cur != null) {
			cur.close();
		}
		// After the group query, members are loaded with one extra query per group, so n groups
		// cost n+1 provider queries.
		int groupSize = mQQGroups.size();
		for(int i = 0; i < groupSize; ++i) {
			QQGroup group = mQQGroups.get(i);
			
			cur = mContent.query(QQGroupMemberProvider.CONTENT_URI, QQGroupMember.PROJECTION, 
					"user=? and group_id=?", new String[] { mUser, group.getClusterId() + "" }, "");
			if(cur != null && cur.getCount() > 0) {
				cur.moveToFirst();
				while (!cur.isAfterLast()) {
					group.addMember(cur);
					cur.moveToNext();
				}
			}
			if(cur != null) {
				cur.close();
			}
		}

		return mQQGroups;
	}
	
	/**
	 * 取QQ群信息
	 * @param groupId
	 * @return
	 */
	public QQGroup getQQGroup(int groupId) {
		Cursor cur = null;
		Cursor memberCur = null;
		QQGroup group = null;
		// The finally block closes both cursors even if a query or a bean constructor throws.
		try {
			cur = mContent.query(QQGroupProvider.CONTENT_URI, QQGroup.PROJECTION, 
					"user=? and group_id=?", new String[] { mUser, groupId + "" }, "");
			
			// When no group row matches, the member query is skipped and null is returned.
			if(cur != null && cur.getCount() > 0) {
				cur.moveToFirst();
				group = new QQGroup(cur);
				
				memberCur = mContent.query(QQGroupMemberProvider.CONTENT_URI, QQGroupMember.PROJECTION, 
						"user=? and group_id=?", new String[] { mUser, group.getClusterId() + "" }, "");
				if(memberCur != null && memberCur.getCount() > 0) {
					memberCur.moveToFirst();
					while (!memberCur.isAfterLast()) {
						group.addMember(memberCur);
						memberCur.moveToNext();
					}
				}
			}
		} finally {
			if(cur != null) {
				cur.close();
			}
			if(memberCur != null) {
				memberCur.close();
			}
		}
		return group;
	}
	
	/**
	 * Null until getBuddys has run. Afterwards it reflects the last getBuddys call, not later
	 * saves or updates.
	 */
	public Map<Integer, Integer> getBuddyGroupMap() {
		return mBuddyGroupMap;
	}
	
	public Map<Integer, QQBuddy> getBuddyMap() {
		return mBuddyMap;
	}

	public synchronized void saveBuddyGroups(List<BuddyGroup> buddyGroups, boolean clear) {
		// With clear false, the new rows are added next to the account's existing groups.
		if(clear) clearBuddyGroups();
		int size = buddyGroups.size();
		BuddyGroup buddyGroup = null;
		ContentValues cv = null;
		// An empty input list gives a zero-length array to bulkInsert.
		ContentValues[] cvs = new ContentValues[size];
		for (int i = 0; i < size; ++i) {
			buddyGroup = buddyGroups.get(i);
			cv = new ContentValues();
			cv.put("user", mUser);
			cv.put("group_seq", buddyGroup.getGroupSeq());
			cv.put("group_name", buddyGroup.getGroupName());
			cvs[i] = cv;
		}
		mContent.bulkInsert(BuddyGroupProvider.CONTENT_URI, cvs);
	}
	
	/**
	 * 清除所有分组
	 */
	public synchronized void clearBuddyGroups() {
		mContent.delete(BuddyGroupProvider.CONTENT_URI, "user=?", new String[] { mUser });
	}

	/**
	 * 保存QQ好友列表
	 * @param buddys
	 * @param clear
	 */
	public synchronized void saveBuddys(List<QQBuddy> buddys, boolean clear) {
		if(clear) clearBuddys();
		int i = 0;
		QQBuddy buddy = null;
		ContentValues cv = null;
		ContentValues[] cvs = new ContentValues[buddys.size()];
		// i advances in the loop header together with the iterator, so cvs[i] keeps list order.
		for (Iterator<QQBuddy> it = buddys.iterator(); it.hasNext(); ++i) {
			buddy = it.next();
			cv = new ContentValues();
			cv.put("user", mUser);
			cv.put("qq", buddy.getQQ());
			cv.put("nick", buddy.getNick());
			cv.put("name", buddy.getName());
			cv.put("group_seq", buddy.getGroup());
			cv.put("signature", buddy.getSignature());
			cv.put("birthday", buddy.getBirthday());
			// The head value is stored as its string form, here and for group members.
			cv.put("head", String.valueOf(buddy.getHead()));
			cv.put("age", buddy.getAge());
			cv.put("gender", buddy.getGender());
			cv.put("user_flag", buddy.getUserFlag());
			cv.put("mobile", buddy.getMobile());
			cv.put("telephone", buddy.getTelephone());
			cv.put("address", buddy.getAddress());
			cv.put("email", buddy.getEmail());
			cv.put("zipcode", buddy.getZipcode());
			cv.put("note", buddy.getNote());
			cv.put("country", buddy.getCountry());
			cv.put("province", buddy.getProvince());
			cv.put("city", buddy.getCity());
			cvs[i] = cv;
		}
		mContent.bulkInsert(BuddyProvider.CONTENT_URI, cvs);
	}
	
	/**
	 * 保存一个QQ
	 * @param buddy
	 */
	public synchronized void saveBuddy(QQBuddy buddy) {
		ContentValues cv = new ContentValues();
		cv.put("user", mUser);
		cv.put("qq", buddy.getQQ());
		cv.put("nick", buddy.getNick());
		cv.put("name", buddy.getName());
		cv.put("group_seq", buddy.getGroup());
		cv.put("signature", buddy.getSignature());
		cv.put("birthday", buddy.getBirthday());
		cv.put("head", String.valueOf(buddy.getHead()));
		cv.put("age", buddy.getAge());
		cv.put("gender", buddy.getGender());
		cv.put("user_flag", buddy.getUserFlag());
		cv.put("mobile", buddy.getMobile());
		cv.put("telephone", buddy.getTelephone());
		cv.put("address", buddy.getAddress());
		cv.put("email", buddy.getEmail());
		cv.put("zipcode", buddy.getZipcode());
		cv.put("note", buddy.getNote());
		cv.put("country", buddy.getCountry());
		cv.put("province", buddy.getProvince());
		cv.put("city", buddy.getCity());
		// A single insert with no prior delete, unlike saveBuddys with clear set.
		mContent.insert(BuddyProvider.CONTENT_URI, cv);
	}
	
	/**
	 * 清除所有好友
	 */
	public synchronized void clearBuddys() {
		mContent.delete(BuddyProvider.CONTENT_URI, "user=?", new String[] { mUser });
	}
	
	/**
	 * 删除好友
	 * @param qq
	 */
	public synchronized void removeBuddy(int qq) {
		mContent.delete(BuddyProvider.CONTENT_URI, "user=? and qq=?", 
				new String[] { mUser, qq + "" });
	}

	/**
	 * 保存QQ群
	 * @param group
	 */
	public synchronized void saveQQGroup(QQGroup group) {
		//保存群信息
		ContentValues cv = new ContentValues();
		cv.put("user", mUser);
		cv.put("group_id", group.getClusterId());
		cv.put("external_id", group.getExternalId());
		cv.put("group_name", group.getName());
		cv.put("type", group.getType());
		cv.put("creator", group.getCreator());
		cv.put("auth_type", group.getAuthType());
		cv.put("category", group.getCategory());
		cv.put("old_category", group.getOldCategory());
		cv.put("version_id", group.getVersionId());
		cv.put("description", group.getDescription());
		cv.put("notice", group.getNotice());
		cv.put("unknown_id", group.getUnknownId());
		// Only the group row is written here. Members go through saveQQGroupMembers.
		mContent.insert(QQGroupProvider.CONTENT_URI, cv);
	}
	
	/**
	 * 保存QQ群成员列表
	 * @param groupId
	 * @param members
	 */
	public synchronized void saveQQGroupMembers(int groupId, List<QQGroupMember> members) {
		//保存成员
		ContentValues cv = null;
		int i = 0;
		ContentValues[] cvs = new ContentValues[members.size()];
		for (Iterator<QQGroupMember> it = members.iterator(); it.hasNext(); ++i) {
			QQGroupMember member = it.next();
			cv = new ContentValues();
			cv.put("user", mUser);
			cv.put("qq", member.getQQ());
			// group_id comes from the parameter, so every member in the list is filed under that
			// group.
			cv.put("group_id", groupId);
			cv.put("nick", member.getNick());
			cv.put("name", member.getName());
			cv.put("organization", member.getOrganization());
			cv.put("role", member.getRole());
			cv.put("head", String.valueOf(member.getHead()));
			cv.put("age", member.getAge());
			cv.put("gender", member.getGender());
			cv.put("user_flag", member.getUserFlag());
			cvs[i] = cv;
		}
		mContent.bulkInsert(QQGroupMemberProvider.CONTENT_URI, cvs);
	}
	
	/**
	 * 修改群成员昵称
	 * @param groupId
	 * @param member
	 */
	public synchronized void updateQQGroupMember(int groupId, QQGroupMember member) {
		ContentValues cv = new ContentValues();
		cv.put("nick", member.getNick());
		// Only the nick column changes. The row is found by account, group and member QQ together.
		mContent.update(QQGroupMemberProvider.CONTENT_URI, cv, "user=? and group_id=? and qq=?", 
				new String[] { mUser, groupId + "", member.getQQ() + "" });
	}
	
	/**
	 * 清除所有群与群成员
	 */
	public synchronized void clearQQGroups() {
		mContent.delete(QQGroupProvider.CONTENT_URI, "user=?", new String[] { mUser });
		// Members are deleted along with the groups, so no member rows for this account survive.
		mContent.delete(QQGroupMemberProvider.CONTENT_URI, "user=?", new String[] { mUser });
	}
	
	/**
	 * 删除群
	 * @param groupId
	 */
	public synchronized void removeQQGroup(int groupId) {
		mContent.delete(QQGroupProvider.CONTENT_URI, "user=? and group_id=?", new String[] { mUser, groupId + "" });
		// Same pairing as clearQQGroups, limited to one group id.
		mContent.delete(QQGroupMemberProvider.CONTENT_URI, "user=? and group_id=?", new String[] { mUser, groupId + "" });
	}
	
	/**
	 * 修改QQ好友备注名
	 * @param qq
	 * @param name
	 */
	public synchronized void updateBuddyName(int qq, String name) {
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		mContent.update(BuddyProvider.CONTENT_URI, cv, 
				"user=? and qq=?", new String[] { mUser, qq + "" });
	}
	
	/**
	 * 修改QQ好友分组
	 * @param qq
	 * @param group
	 */
	public synchronized void updateBuddyGroup(int qq, int group) {
		ContentValues cv = new ContentValues();
		// Stored in group_seq, the column getBuddys sorts and groups on.
		cv.put("group_seq", group);
		mContent.update(BuddyProvider.CONTENT_URI, cv, 
				"user=? and qq=?", new String[] { mUser, qq + "" });
	}
	
	/**
	 * 修改QQ好友签名
	 * @param qq
	 * @param signature
	 */
	public synchronized void updateBuddySignature(int qq, String signature) {
		ContentValues cv = new ContentValues();
		cv.put("signature", signature);
		mContent.update(BuddyProvider.CONTENT_URI, cv, 
				"user=? and qq=?", new String[] { mUser, qq + "" });
	}
	
	/**
	 * 修改QQ好友备注信息
	 * @param buddy
	 */
	public synchronized void updateBuddyRemark(QQBuddy buddy) {
		// Only the remark fields (name and contact details) are overwritten. Nick, signature and
		// group are left as stored.
		ContentValues cv = new ContentValues();
		cv.put("name", buddy.getName());
		cv.put("mobile", buddy.getMobile());
		cv.put("telephone", buddy.getTelephone());
		cv.put("address", buddy.getAddress());
		cv.put("email", buddy.getEmail());
		cv.put("zipcode", buddy.getZipcode());
		cv.put("note", buddy.getNote());
		mContent.update(BuddyProvider.CONTENT_URI, cv, 
				"user=? and qq=?", new String[] { mUser, buddy.getQQ() + "" });
	}

	/**
	 * 查询QQ
	 * @param find
	 * @return
	 */
	public List<Integer> queryBuddys(String find) {
		// The search text is wrapped in % so it matches anywhere in the value. Example: "12"
		// becomes "%12%" and matches QQ 51234 through "qq like". Any % or _ typed by the user also
		// acts as a LIKE wildcard.
		String like = "%" + find + "%";
		StringBuffer sql = new StringBuffer();
		sql.append("user=? and (name like ? or ");
		sql.append("nick like ? or ");
		sql.append("qq like ?)");
		
		Cursor cur = mContent.query(BuddyProvider.CONTENT_URI, QQBuddy.PROJECTION,
				sql.toString(), new String[] { mUser, like, like, like },
				"case when name isnull or name='' then nick else name end asc");
		
		List<Integer> buddys = new ArrayList<Integer>(); 
		if(cur != null && cur.getCount() > 0) {
			cur.moveToFirst();
			while (!cur.isAfterLast()) {
				// Only the first projected column of each row is collected, not full buddy
				// objects.
				buddys.add(cur.getInt(0));
				cur.moveToNext();
			}
		} 
		if(cur != null) cur.close();
		return buddys;
	}
	
	/**
	 * 取最近联系人
	 * @return
	 */
	public List<Object> getRecentList() {
		// The four columns are read below by position 0 to 3, so this projection order must stay
		// in step with those indexes.
		Cursor cur = mContent.query(RecentListProvider.CONTENT_URI, new String[] { "object_id", "name", "type", "cluster_id" },
				"user=?", new String[] { mUser }, "order_seq asc");
		List<Object> recentList = new ArrayList<Object>();
		if(cur != null && cur.getCount() > 0) {
			cur.moveToFirst();
			while (!cur.isAfterLast()) {
				short type = cur.getShort(2);
				// Type codes mirror saveRecentList: 1 and 3 become a QQBuddy that is marked as a
				// friend only for 1, and 2 becomes a QQGroup. Any other type is skipped without an
				// entry.
				switch (type) {
				case 1:
				case 3:
					QQBuddy buddy = new QQBuddy(cur.getInt(0));
					buddy.setName(cur.getString(1));
					buddy.setFriend(type == 1);
					// For type 3 rows, this restores the cluster id that saveRecentList wrote.
					buddy.setClusterId(cur.getInt(3));
					recentList.add(buddy);
					break;

				case 2:
					QQGroup group = new QQGroup(cur.getInt(0));
					group.setName(cur.getString(1));
					recentList.add(group);
					break;
				default:
					break;
				}
				cur.moveToNext();
			}
		} 
		if(cur != null) {
			cur.close();
		}
		return recentList;
	}
	
	/**
	 * 保存最近联系人
	 * @param list
	 */
	public synchronized void saveRecentList(List<Object> list) {
		// A null list leaves the stored list untouched, while an empty list still deletes it
		// below.
		if(list == null) return;
		// The whole stored list for the account is replaced, not merged.
		mContent.delete(RecentListProvider.CONTENT_URI, "user=?", new String[] { mUser });
		ContentValues cv = null;
		int i = 0;
		ContentValues[] cvs  = new ContentValues[list.size()];
		for (Iterator<Object> it = list.iterator(); it.hasNext();) {
			cvs[i] = cv = new ContentValues();
			cv.put("user", mUser);
			Object obj = it.next();
			if(obj instanceof QQBuddy) {
				QQBuddy buddy = (QQBuddy)obj;
				cv.put("name", buddy.toString());
				cv.put("object_id", buddy.getQQ());
				// order_seq counts the objects written. getRecentList sorts on it, so the list
				// order survives a save and reload.
				cv.put("order_seq", i++);
				// A cluster id of 0 is what marks a plain friend entry. Any other value records
				// that cluster id with the entry.
				if(buddy.getClusterId() == 0) {
					cv.put("type", 1); //好友
				} else {
					cv.put("type", 3); //临时对话
					cv.put("cluster_id", buddy.getClusterId());
				}
			}
			if(obj instanceof QQGroup) {
				QQGroup group = (QQGroup)obj;
				cv.put("name", group.toString());
				// A group's object_id is its cluster id, which getRecentList passes back to the
				// QQGroup constructor.
				cv.put("object_id", group.getClusterId());
				cv.put("order_seq", i++);
				cv.put("type", 2); //群
			}
		}
		mContent.bulkInsert(RecentListProvider.CONTENT_URI, cvs);
	}
	
	/**
	 * 清除最近联系人
	 */
	public synchronized void clearRecentList() {
		// Deletes only this account's entries, the same step saveRecentList performs before
		// inserting.
		mContent.delete(RecentListProvider.CONTENT_URI, "user=?", new String[] { mUser });
	}
}
