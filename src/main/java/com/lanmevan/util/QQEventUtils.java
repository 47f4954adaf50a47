/*
 * Translates a numeric event code into a fixed Chinese description string, using one static method
 * built on a single switch statement. Codes fall into numbered blocks, each holding one kind of
 * event: group operations from 0, connection faults from 4096, file transfer from 8192, friend
 * handling from 12288, chat messages from 16384, login from 20480, short messages from 24576,
 * system notices and friend requests from 28672, and user profile and session events from 32768.
 * No fields are kept, so each call stands alone and calls need no particular order.
 */
package com.lanmevan.util;

/**
 *         <pre>
 * 故障消息param说明：
 * String ss = getQQEventDesc(code, param);//param可为null
 *         </pre>
 */
public class QQEventUtils {
	/**
	 * Looks the code up in the switch below. Any int not listed yields the default set on the next
	 * line, so the result is never null; this includes negatives, the gap 63 to 4095, and every
	 * value above 32793.
	 */
	public static String getQQEventDesc(int code, Object param) { 
		// Default kept when no case matches. For example, code 63, the first value after the group
		// block, matches no case and returns this unknown-event text.
		String description = "未知事件";
		// Each case assigns and then breaks, so exactly one description is chosen. Removing a
		// break would let the next case overwrite the text: code 0 would then end up with the text
		// of code 1.
		switch (code) {
		// Most of this block reports failure and then success of one operation. The pairs run even
		// then odd, such as 0 and 1, up to 34 and 35. From 41 to 62 they run odd then even, such
		// as 41 and 42. Codes 4 to 7, 36 to 40, and 51 and 52 stand alone.
		case 0:
			description = "激活群失败";
			break;
		case 1:
			description = "激活群成功";
			break;
		case 2:
			description = "激活临时群失败";
			break;
		case 3:
			description = "激活临时群成功";
			break;
		case 4:
			description = "加入XX群";
			break;
		case 5:
			description = "成为XX群管理员";
			break;
		case 6:
			description = "撤销管理员身份";
			break;
		case 7:
			description = "通过加入群请求";
			break;
		case 8:
			description = "加入群认证信息失败";
			break;
		case 9:
			description = "发送群认证信息成功";
			break;
		case 10:
			description = "提交成员分组失败";
			break;
		case 11:
			description = "提交成员分组成功";
			break;
		case 12:
			description = "在提交组织架构失败";
			break;
		case 13:
			description = "提交组织架构成功";
			break;
		case 14:
			description = "创建群失败";
			break;
		case 15:
			description = "创建群成功";
			break;
		case 16:
			description = "创建临时群失败";
			break;
		case 17:
			description = "创建临时群成功";
			break;
		case 18:
			description = "解散群失败";
			break;
		case 19:
			description = "解散群成功";
			break;
		case 20:
			description = "退出群失败";
			break;
		case 21:
			description = "退出群成功";
			break;
		case 22:
			description = "退出临时群失败";
			break;
		case 23:
			description = "退出临时群成功";
			break;
		case 24:
			description = "得到单个成员群名片失败";
			break;
		case 25:
			description = "得到单个成员群名片成功";
			break;
		case 26:
			description = "批量得到群名片真实姓名失败";
			break;
		case 27:
			description = "批量得到群名片真实姓名成功";
			break;
		case 28:
			description = "得到群信息失败";
			break;
		case 29:
			description = "得到群信息成功";
			break;
		case 30:
			description = "得到群成员信息失败";
			break;
		case 31:
			description = "得到群成员信息成功";
			break;
		case 32:
			description = "得到在线群成员失败";
			break;
		case 33:
			description = "得到在线群成员成功";
			break;
		case 34:
			description = "得到临时群信息失败";
			break;
		case 35:
			description = "得到临时群信息成功";
			break;
		case 36:
			description = "收到加入群请求";
			break;
		case 37:
			description = "申请加入群，但是这个群禁止加入成员时";
			break;
		case 38:
			description = "加入群失败时";
			break;
		case 39:
			description = "申请加入群，但是这个群需要认证";
			break;
		case 40:
			description = "加入群成功";
			break;
		case 41:
			description = "修改群名片信息失败";
			break;
		case 42:
			description = "修改群名片信息成功";
			break;
		case 43:
			description = "修改群信息失败";
			break;
		case 44:
			description = "修改群信息成功";
			break;
		case 45:
			description = "修改群成员列表失败";
			break;
		case 46:
			description = "修改群成员列表成功";
			break;
		case 47:
			description = "修改临时群信息失败";
			break;
		case 48:
			description = "修改临时群信息成功";
			break;
		case 49:
			description = "修改临时群成员失败";
			break;
		case 50:
			description = "修改临时群成员成功";
			break;
		case 51:
			description = "别人拒绝了我加入他创建的群";
			break;
		case 52:
			description = "群的创建者把我删除";
			break;
		case 53:
			description = "搜索群失败";
			break;
		case 54:
			description = "搜索群成功";
			break;
		case 55:
			description = "群创建者设置管理员失败";
			break;
		case 56:
			description = "群创建者设置管理员成功";
			break;
		case 57:
			description = "子群操作失败";
			break;
		case 58:
			description = "子群操作成功";
			break;
		case 59:
			description = "群创建者转让身份失败";
			break;
		case 60:
			description = "群创建者转让身份成功";
			break;
		case 61:
			description = "更新组织架构失败";
			break;
		case 62:
			description = "更新组织架构成功";
			break;
		// The connection block begins at 4096, which is 0x1000. Each later block starts at a
		// further multiple of 4096, from 0x2000 up to 0x8000, so code >> 12 gives the block
		// number. For example, 8200 >> 12 = 2, the file-transfer block.
		case 4096:
			description = "连接被远程关闭";
			break;
		case 4097:
			description = "网络错误";
			break;
		case 4098:
			description = "代理发生错误";
			break;
		case 4099:
			description = "发生运行时错误";
			break;

		// File-transfer events run with no gaps from 8192 to 8206. For example, 8200 is 8192 + 8
		// and maps to the relay-server redirect text.
		case 8192:
			description = "对方接受了自己的传输文件请求";
			break;
		case 8193:
			description = "用户取消传送文件操作";
			break;
		case 8194:
			description = "接收到表情文件数据";
			break;
		case 8195:
			description = "接收到表情文件信息";
			break;
		case 8196:
			description = "发送文件方通知另一方其IP和端口信息";
			break;
		case 8197:
			description = "对方拒绝了自己的传输文件请求";
			break;

		case 8198:
			description = "请求中转服务器失败";
			break;
		case 8199:
			description = "请求中转服务器成功";
			break;
		case 8200:
			description = "在请求中转服务器重定向";
			break;
		case 8201:
			description = "请求开始传送成功";
			break;
		case 8202:
			description = "请求自定义表情文件成功";
			break;
		case 8203:
			description = "文件传输的连接建立过程完成";
			break;
		case 8204:
			description = "对方请求向我传送文件";
			break;
		case 8205:
			description = "传送文件请求发送成功";
			break;
		case 8206:
			description = "传送表情文件信息或数据成功";
			break;

		// The friend block is the largest: 38 codes running from 12288 to 12325 with no gaps. It
		// mixes request results, list downloads and uploads, and change notifications.
		case 12288:
			description = "我添加一个好友，但是对方已经是我的好友";
			break;
		case 12289:
			description = "我添加一个好友，但是对方设置了禁止别人把我添加为好友";
			break;
		case 12290:
			description = "请求信息发送失败";
			break;
		case 12291:
			description = "我添加一个好友，但是对方需要认证";
			break;
		case 12292:
			description = "我添加一个好友成功";
			break;
		case 12293:
			description = "发送认证信息给别人失败";
			break;
		case 12294:
			description = "发送认证信息给别人成功";
			break;
		case 12295:
			description = "验证消息发送失败";
			break;
		case 12296:
			description = "验证消息发送成功";
			break;
		case 12297:
			description = "收到好友自定义头像变化通知";
			break;
		case 12298:
			description = "删除好友失败";
			break;
		case 12299:
			description = "删除好友成功";
			break;
		case 12300:
			description = "下载分组中的好友列表失败";
			break;
		case 12301:
			description = "下载分组中的好友列表成功";
			break;
		case 12302:
			description = "下载分组名称成功";
			break;
		case 12303:
			description = "得到用户级别成功";
			break;
		case 12304:
			description = "得到好友列表成功";
			break;
		case 12305:
			description = "得到在线好友列表成功";
			break;
		case 12306:
			description = "下载好友备注信息成功";
			break;
		case 12307:
			description = "批量下载好友备注信息成功";
			break;
		case 12308:
			description = "收到好友属性变化通知";
			break;
		case 12309:
			description = "把好友从服务器端列表中删除成功";
			break;
		case 12310:
			description = "把自己从别人的好友列表中删除失败";
			break;
		case 12311:
			description = "把自己从别人的好友列表中删除成功";
			break;
		case 12312:
			description = "系统的个性签名改变";
			break;
		case 12313:
			description = "好友的状态改变";
			break;
		case 12314:
			description = "上传分组名称成功";
			break;
		case 12315:
			description = "上传分组好友列表失败";
			break;
		case 12316:
			description = "上传分组中的好友列表成功";
			break;
		case 12317:
			description = "上传好友备注信息成功";
			break;
		case 12318:
			description = "得到验证信息成功";
			break;
		case 12319:
			description = "请求验证信息";
			break;
		// Codes 12319 and 12320 produce the same text, so a caller cannot tell these two codes
		// apart from the returned description alone.
		case 12320:
			description = "请求验证信息";
			break;
		case 12321:
			description = "提交验证信息失败";
			break;
		case 12322:
			description = "得到认证问题成功";
			break;
		case 12323:
			description = "得到认证问题失败";
			break;
		case 12324:
			description = "认证问题回答错误";
			break;
		case 12325:
			description = "认证问题回答正确";
			break;

		// The message block runs from 16384 to 16397. It covers received and sent messages for
		// groups, temporary groups and temporary sessions, plus duplicate and unrecognised
		// messages.
		case 16384:
			description = "收到一条固定群消息";
			break;
		case 16385:
			description = "发送群消息失败";
			break;
		case 16386:
			description = "发送群消息成功";
			break;
		case 16387:
			description = "收到一个重复的消息";
			break;
		case 16388:
			description = "收到一个普通消息";
			break;
		case 16389:
			description = "发送消息成功";
			break;
		case 16390:
			description = "收到一条临时群消息";
			break;
		case 16391:
			description = "发送临时群消息";
			break;
		case 16392:
			description = "发送临时群消息成功";
			break;
		case 16393:
			description = "收到一条临时会话消息";
			break;
		case 16394:
			description = "发送临时会话消息失败";
			break;
		case 16395:
			description = "发送临时会话消息成功";
			break;
		case 16396:
			description = "收到一条未知类型群消息";
			break;
		case 16397:
			description = "收到了一条目前我不能处理的消息";
			break;

		// The login block runs from 20480 to 20486. 20483 reports that the login-token request
		// needs a verification code, unlike 20481 and 20482, which give its plain failure and
		// success.
		case 20480:
			description = "登录错误";
			break;
		case 20481:
			description = "请求得到登录令牌失败";
			break;
		case 20482:
			description = "请求得到登录令牌成功";
			break;
		case 20483:
			description = "请求得到登录令牌需要输入验证码";
			break;
		case 20484:
			description = "登录成功";
			break;
		case 20485:
			description = "重定向到一个地址";
			break;
		case 20486:
			description = "登录时发生未知错误";
			break;

		// Only two short-message codes exist, 24576 and 24577. Everything from 24578 up to 28671
		// falls to the default text.
		case 24576:
			description = "收到手机短信";
			break;
		case 24577:
			description = "短消息发送出去";
			break;

		// This block runs from 28672 to 28683 and ends with three timeout codes. 28681 is a
		// general operation timeout, while 28682 and 28683 name the 03 and 05 protocol families
		// given in their text.
		case 28672:
			description = "将我加为好友";
			break;
		case 28673:
			description = "有人将我加为好友";
			break;
		case 28674:
			description = "我请求加一个人，那个人同意我加";
			break;
		case 28675:
			description = "我请求加别人为好友时，那个人同意并且加我为好友";
			break;
		case 28676:
			description = "收到一条系统广播消息";
			break;
		case 28677:
			description = "被系统踢出";
			break;
		case 28678:
			description = "请求加好友被拒绝";
			break;
		case 28679:
			description = "有人请求加我为好友，需要验证";
			break;
		case 28680:
			description = "有人请求加我为好友";
			break;
		case 28681:
			description = "操作超时";
			break;
		case 28682:
			description = "03协议族操作超时";
			break;
		case 28683:
			description = "05协议族操作超时";
			break;

		// The last block runs from 32768 to 32793 with no gaps. 32793 is the highest code handled,
		// so any larger value, including 32794, returns the default text.
		case 32768:
			description = "高级搜索结束";
			break;
		case 32769:
			description = "高级搜索成功";
			break;
		case 32770:
			description = "删除个性签名失败";
			break;
		case 32771:
			description = "删除个性签名成功";
			break;
		case 32772:
			description = "收到自定义头像数据";
			break;
		case 32773:
			description = "收到自定义头像信息";
			break;
		case 32774:
			description = "得到用户信息成功";
			break;
		case 32775:
			description = "得到用户属性成功";
			break;
		case 32776:
			description = "得到个性签名失败";
			break;
		case 32777:
			description = "得到个性签名成功";
			break;
		case 32778:
			description = "失去连接";
			break;
		case 32779:
			description = "保持连接成功";
			break;
		case 32780:
			description = "收到会员登录提示";
			break;
		case 32781:
			description = "修改用户信息失败";
			break;
		case 32782:
			description = "修改用户信息成功";
			break;
		case 32783:
			description = "修改个性签名失败";
			break;
		case 32784:
			description = "修改个性签名成功";
			break;
		case 32785:
			description = "隐私数据操作失败";
			break;
		case 32786:
			description = "隐私数据操作成功";
			break;
		case 32787:
			description = "请求密钥失败";
			break;
		case 32788:
			description = "请求密钥成功";
			break;
		case 32789:
			description = "搜索在线用户成功";
			break;
		case 32790:
			description = "状态改变失败";
			break;
		case 32791:
			description = "状态改变成功";
			break;
		case 32792:
			description = "得到天气预报失败";
			break;
		case 32793:
			description = "得到天气预报成功";
			break;
		}
		// Returns the text of the matched case, or the default set at the start. Every value
		// assigned is a string literal, so the caller never has to check for null.
		return description;
	}
}
