/*
 * Declares an empty type with no fields or methods.
 */
package cn.com.elrotor.android.oa.javascript;

public class BTInfo {
}
