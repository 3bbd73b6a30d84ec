/*
 * Holds a reference to a client Vector that callers set, read back and test for emptiness. The
 * Vector is stored, not copied, so changes made through other references show here.
 */
package ytp.javaserver.server;

import java.util.Vector;

public class reSeive {
    public Vector ClientList = null; 
    public reSeive(Vector ClientList)
    {       
        this.ClientList = ClientList;
    }
     
    public reSeive()
    {
    }
    
    /**
     * Stores the list and returns whether it is non-null.
     */
    public boolean setVector(Vector ClientList)
    {
        this.ClientList = ClientList;
        if(this.ClientList != null)
        {
            return true;
        }
        else
        {
            return false;
        }
    }
    
    public Vector getVector()
    {
        return this.ClientList;
    }
    
    /**
     * Returns true when the list has at least one element. With no list set, the size call throws
     * NullPointerException.
     */
    public boolean checkClient()
    {
        if(this.ClientList.size() == 0)
        {
            return false;
        }
        else
        {
            return true;
        }
    }
}
