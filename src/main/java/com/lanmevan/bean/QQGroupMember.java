package com.lanmevan.bean;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.lanmevan.util.Utils;

import edu.tsinghua.lumaqq.qq.beans.Member;
import edu.tsinghua.lumaqq.qq.beans.QQFriend;

/**
 * This class represents a group member
 *
 */
public class QQGroupMember extends QQBuddy {
	// Attributes
	private int organization;
	private byte role;
	
	public static final String[] PROJECTION = new String[] {
		"qq",
		"group_id",
		"nick",
		"name",
		"organization",
		"role",
		"head",
		"age",
		"gender",
		"user_flag",
		"head_data",
	};
	
	/**
	 * 构造一个新的群成员
	 * 
	 * @param member
	 */
	public QQGroupMember(Member member) {
		super(member.qq);
		this.organization = member.organization;
		this.role = member.role;
	}
	
	/**
	 * 构造群成员
	 * 
	 * @param qq
	 */
	public QQGroupMember(int qq) {
		super(qq);
	}
	
	/**
	 * 从cursor构造群成员
	 * 
	 * @param cursor
	 */
	public QQGroupMember(Cursor cursor) {
		super(cursor.getInt(0));
		this.nick = cursor.getString(2);
		this.name = cursor.getString(3);
		this.organization = cursor.getInt(4);
		this.role = (byte)cursor.getShort(5);
		this.head = cursor.getInt(6);
		this.age = cursor.getInt(7);
		this.gender = (byte) cursor.getShort(8);
		this.userFlag = cursor.getInt(9);
	}

	/**
	 * 设置好友信息
	 * 
	 * @param buddy
	 */
	public void setMemberInfo(QQFriend buddy) {
		this.head = buddy.head / 3 + 1;
		this.age = buddy.age;
		this.gender = buddy.gender;
		this.nick = buddy.nick;
		this.userFlag = buddy.userFlag;
	}

	/**
	 * @return Returns the organization.
	 */
	public int getOrganization() {
		return organization;
	}

	/**
	 * @param organization
	 *            The organization to set.
	 */
	public void setOrganization(int organization) {
		this.organization = organization;
	}

	/**
	 * @return Returns the role.
	 */
	public byte getRole() {
		return role;
	}

	/**
	 * @param role
	 *            The role to set.
	 */
	public void setRole(byte role) {
		this.role = role;
	}

	public void setMemberInfo(Member m) {
		organization = m.organization;
		role = m.role;
	}
	
	/**
	 * get this member's small head image, darkened when offline
	 * @param context
	 * @return bitmap
	 */
	public Bitmap getShrinkHeadImage(Context context){
		Bitmap headBitmap = Utils.readLocalBuddyHead(this,2);
		
		switch(this.status) {
			case 20://STATUS_OFFLINE:
				if(headBitmap != null)
					headBitmap = Utils.setDark(headBitmap);
				break;
		}
		return headBitmap;
	}
}
