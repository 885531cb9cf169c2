/*
 * Checked exception for multi-user chat failures, with or without a message.
 */
package cn.com.elrotor.mobile.liaoliao.asmack.comm;

public class MucException extends Exception
{

	public MucException()
	{
		super();
	}
	
    public MucException(String message)
    {
        super(message);
    }
    
	
}
