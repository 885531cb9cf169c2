/*
 * An empty type with no fields or methods.
 */
package cn.com.elrotor.mobile.liaoliao;

public class ChatMsgEntity {
}
