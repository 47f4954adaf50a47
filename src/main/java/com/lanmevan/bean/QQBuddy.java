package com.lanmevan.bean;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.lanmevan.R;
import com.lanmevan.util.Utils;

import edu.tsinghua.lumaqq.qq.beans.ContactInfo;
import edu.tsinghua.lumaqq.qq.beans.FriendRemark;
import edu.tsinghua.lumaqq.qq.beans.QQFriend;
import edu.tsinghua.lumaqq.qq.beans.UserProperty;

/**
 * QQ好友
 *
 */
public class QQBuddy {
	// Attributes
	private int qq;
	protected String nick;
	protected String name;
	private String signature;
	private String birthday;
	protected int head;
	protected int age;
	protected byte gender;
	protected int userFlag;
	private String mobile;
	private String telephone;
	private String address;
	private String email;
	private String zipcode;
	private String note;
	private String country;
	private String province;
	private String city;
	private int group;
	protected byte status = 20;
	private int clusterId;
	private boolean friend = true;
	private int clientVersion;
	private boolean customHead;
	private boolean downloadHead;
	private Bitmap headImage;
	public int verifyFlag;

	public static final String[] PROJECTION = new String[] {
		"qq",
		"group_seq",
		"nick",
		"name",
		"signature",
		"birthday",
		"head",
		"age",
		"gender",
		"user_flag",
		"mobile",
		"telephone",
		"address",
		"email",
		"zipcode",
		"note",
		"country",
		"province",
		"city",
	};

	public QQBuddy(int qq) {
		this.qq = qq;
	}

	/**
	 * 从cursor构造好友，列顺序同PROJECTION
	 * 
	 * @param cursor
	 */
	public QQBuddy(Cursor cursor) {
		this(cursor.getInt(0));
		group = cursor.getInt(1);
		nick = cursor.getString(2);
		name = cursor.getString(3);
		signature = cursor.getString(4);
		birthday = cursor.getString(5);
		head = cursor.getInt(6);
		age = cursor.getInt(7);
		gender = (byte) cursor.getShort(8);
		userFlag = cursor.getInt(9);
		mobile = cursor.getString(10);
		telephone = cursor.getString(11);
		address = cursor.getString(12);
		email = cursor.getString(13);
		zipcode = cursor.getString(14);
		note = cursor.getString(15);
		country = cursor.getString(16);
		province = cursor.getString(17);
		city = cursor.getString(18);
	}

	public QQBuddy(QQFriend friend) {
		this(friend.qqNum);
		setFriendInfo(friend);
	}

	/**
	 * 设置好友信息
	 * 
	 * @param friend
	 */
	public void setFriendInfo(QQFriend friend) {
		head = friend.head / 3 + 1;
		age = friend.age;
		gender = friend.gender;
		nick = friend.nick;
		userFlag = friend.userFlag;
		group = friend.group;
	}

	/**
	 * 设置详细资料，头像变了就需要下载
	 * 
	 * @param info
	 */
	public void setContactInfo(ContactInfo info) {
		int newHead = info.head / 3 + 1;
		downloadHead = newHead != head;
		head = newHead;
		nick = info.nick;
		age = info.age;
		gender = info.gender;
		userFlag = info.userFlag;
		birthday = info.birthday;
		mobile = info.mobile;
		telephone = info.telephone;
		address = info.address;
		email = info.email;
		zipcode = info.zipcode;
		country = info.country;
		province = info.province;
		city = info.city;
	}

	/**
	 * 设置备注
	 * 
	 * @param remark
	 */
	public void setFriendRemark(FriendRemark remark) {
		name = remark.name;
		mobile = remark.mobile;
		telephone = remark.telephone;
		address = remark.address;
		email = remark.email;
		zipcode = remark.zipcode;
		note = remark.note;
	}

	public void setProperty(UserProperty property) {
		customHead = property.customHead;
	}

	/**
	 * 复制数据库中保存的好友信息
	 * 
	 * @param buddy
	 */
	public void copy(QQBuddy buddy) {
		nick = buddy.nick;
		name = buddy.name;
		signature = buddy.signature;
		birthday = buddy.birthday;
		head = buddy.head;
		age = buddy.age;
		gender = buddy.gender;
		userFlag = buddy.userFlag;
		mobile = buddy.mobile;
		telephone = buddy.telephone;
		address = buddy.address;
		email = buddy.email;
		zipcode = buddy.zipcode;
		note = buddy.note;
		country = buddy.country;
		province = buddy.province;
		city = buddy.city;
	}

	/**
	 * 本地头像，可能为null
	 */
	public Bitmap getHeadImage() {
		return headImage != null ? headImage : Utils.readLocalBuddyHead(this);
	}

	/**
	 * 带状态标记的头像，没有则为默认头像
	 */
	public Bitmap getHeadImage(Context context) {
		Bitmap bitmap = getHeadImage();
		if (bitmap == null)
			bitmap = Utils.getDefaultHead(context);
		switch (status) {
		case 20:
			return Utils.setDark(bitmap);
		case 30:
			return Utils.createBitmap(context, bitmap, R.drawable.head_away);
		case 40:
			return Utils.createBitmap(context, bitmap, R.drawable.head_hidden);
		case 50:
			return Utils.createBitmap(context, bitmap, R.drawable.head_busy);
		case 60:
			return Utils.createBitmap(context, bitmap, R.drawable.head_qme);
		case 70:
			return Utils.createBitmap(context, bitmap, R.drawable.head_quiet);
		}
		return bitmap;
	}

	public void setHeadImage(Bitmap headImage) {
		this.headImage = headImage;
	}

	public boolean hasHeadImage() {
		return getHeadImage() != null;
	}

	public boolean hasCustomHead() {
		return customHead;
	}

	public boolean isDownloadHead() {
		return downloadHead;
	}

	@Override
	public String toString() {
		if (name != null && name.length() > 0)
			return name;
		if (nick != null && nick.length() > 0)
			return nick;
		return String.valueOf(qq);
	}

	public int getQQ() {
		return qq;
	}

	public String getNick() {
		return nick;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	public String getBirthday() {
		return birthday;
	}

	public int getHead() {
		return head;
	}

	public int getAge() {
		return age;
	}

	public byte getGender() {
		return gender;
	}

	public int getUserFlag() {
		return userFlag;
	}

	public void setUserFlag(int userFlag) {
		this.userFlag = userFlag;
	}

	public String getMobile() {
		return mobile;
	}

	public String getTelephone() {
		return telephone;
	}

	public String getAddress() {
		return address;
	}

	public String getEmail() {
		return email;
	}

	public String getZipcode() {
		return zipcode;
	}

	public String getNote() {
		return note;
	}

	public String getCountry() {
		return country;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public int getGroup() {
		return group;
	}

	public void setGroup(int group) {
		this.group = group;
	}

	public byte getStatus() {
		return status;
	}

	public void setStatus(byte status) {
		this.status = status;
	}

	public int getClusterId() {
		return clusterId;
	}

	public void setClusterId(int clusterId) {
		this.clusterId = clusterId;
	}

	public boolean isFriend() {
		return friend;
	}

	public void setFriend(boolean friend) {
		this.friend = friend;
	}

	public void setClientVersion(int clientVersion) {
		this.clientVersion = clientVersion;
	}

	public int getVerifyFlag() {
		return verifyFlag;
	}

	public void setVerifyFlag(int verifyFlag) {
		this.verifyFlag = verifyFlag;
	}
}
