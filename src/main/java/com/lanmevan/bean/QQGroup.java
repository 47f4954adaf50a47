package com.lanmevan.bean;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lanmevan.R;
import com.lanmevan.util.Comparators;
import com.lanmevan.util.Utils;

import edu.tsinghua.lumaqq.qq.beans.ClusterInfo;
import edu.tsinghua.lumaqq.qq.beans.Member;
import edu.tsinghua.lumaqq.qq.beans.QQFriend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * QQ群
 *
 */
public class QQGroup {
	// Attributes
	private int clusterId;
	private int externalId;
	private String name;
	private byte type;
	private int creator;
	private byte authType;
	private int category;
	private int oldCategory;
	private int versionId;
	private String description;
	private String notice;
	private String unknownId;
	private boolean blocked;
	private boolean downloadHeads;
	private Bitmap headImage;
	private List<QQGroupMember> members = new ArrayList<QQGroupMember>();

	public static final String[] PROJECTION = new String[] {
		"group_id",
		"external_id",
		"group_name",
		"type",
		"creator",
		"auth_type",
		"category",
		"old_category",
		"version_id",
		"description",
		"notice",
		"unknown_id",
	};

	public QQGroup(int clusterId) {
		this.clusterId = clusterId;
	}

	/**
	 * 从cursor构造群，列顺序同PROJECTION
	 * 
	 * @param cursor
	 */
	public QQGroup(Cursor cursor) {
		this(cursor.getInt(0));
		externalId = cursor.getInt(1);
		name = cursor.getString(2);
		type = (byte) cursor.getShort(3);
		creator = cursor.getInt(4);
		authType = (byte) cursor.getShort(5);
		category = cursor.getInt(6);
		oldCategory = cursor.getInt(7);
		versionId = cursor.getInt(8);
		description = cursor.getString(9);
		notice = cursor.getString(10);
		unknownId = cursor.getString(11);
	}

	public void setClusterInfo(ClusterInfo info) {
		externalId = info.externalId;
		name = info.name;
		type = info.type;
		creator = info.creator;
		authType = info.authType;
		category = info.category;
		oldCategory = info.oldCategory;
		versionId = info.versionId;
		description = info.description;
		notice = info.notice;
		unknownId = info.unknownId;
	}

	/**
	 * 复制数据库中保存的群信息和成员
	 * 
	 * @param group
	 */
	public void copy(QQGroup group) {
		externalId = group.externalId;
		name = group.name;
		type = group.type;
		creator = group.creator;
		authType = group.authType;
		category = group.category;
		oldCategory = group.oldCategory;
		versionId = group.versionId;
		description = group.description;
		notice = group.notice;
		unknownId = group.unknownId;
		members.clear();
		members.addAll(group.members);
	}

	public void initMembers(List<Member> list) {
		for (Member m : list) {
			QQGroupMember member = getMember(m.qq);
			if (member == null)
				members.add(new QQGroupMember(m));
			else
				member.setMemberInfo(m);
		}
	}

	public void setMemberInfos(List<QQFriend> list) {
		for (QQFriend friend : list) {
			QQGroupMember member = getMember(friend.qqNum);
			if (member != null)
				member.setMemberInfo(friend);
		}
	}

	public void addMember(QQGroupMember member) {
		members.add(member);
	}

	public void addMember(Cursor cursor) {
		members.add(new QQGroupMember(cursor));
	}

	public QQGroupMember getMember(int qq) {
		for (QQGroupMember member : members) {
			if (member.getQQ() == qq)
				return member;
		}
		return null;
	}

	/**
	 * 成员的群名片或昵称，不是成员时为QQ号
	 */
	public String getMemberName(int qq) {
		QQGroupMember member = getMember(qq);
		return member != null ? member.toString() : String.valueOf(qq);
	}

	public List<QQGroupMember> getMembers() {
		return members;
	}

	@SuppressWarnings("unchecked")
	public void sortMembers() {
		Collections.sort(members, Comparators.getComparator());
	}

	public void block(SharedPreferences prefs) {
		blocked = true;
		prefs.edit().putBoolean("block" + clusterId, true).commit();
	}

	public void unblock(SharedPreferences prefs) {
		blocked = false;
		prefs.edit().putBoolean("block" + clusterId, false).commit();
	}

	public boolean isBlocked() {
		return blocked;
	}

	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	/**
	 * 群头像，没有则读本地头像，可能为null
	 */
	public Bitmap getHeadImage() {
		if (headImage == null)
			headImage = Utils.readLocalGroupHead(this);
		return headImage;
	}

	public Bitmap getHeadImage(Context context) {
		Bitmap bitmap = getHeadImage();
		return bitmap != null ? bitmap : BitmapFactory.decodeResource(context.getResources(), R.drawable.group_head);
	}

	public void setHeadImage(Bitmap headImage) {
		this.headImage = headImage;
	}

	public boolean isDownloadHeads() {
		return downloadHeads;
	}

	public void setDownloadHeads(boolean downloadHeads) {
		this.downloadHeads = downloadHeads;
	}

	@Override
	public String toString() {
		return name != null && name.length() > 0 ? name : String.valueOf(clusterId);
	}

	public int getClusterId() {
		return clusterId;
	}

	public int getExternalId() {
		return externalId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public byte getType() {
		return type;
	}

	public int getCreator() {
		return creator;
	}

	public byte getAuthType() {
		return authType;
	}

	public int getCategory() {
		return category;
	}

	public int getOldCategory() {
		return oldCategory;
	}

	public int getVersionId() {
		return versionId;
	}

	public String getDescription() {
		return description;
	}

	public String getNotice() {
		return notice == null ? "" : notice;
	}

	public String getUnknownId() {
		return unknownId;
	}
}
