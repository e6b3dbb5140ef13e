/*
 * Builds and parses messages exchanged with native code in DataOutputStream big-endian format.
 * Setters append to one growing buffer, and rcv snapshots that buffer into an input stream that
 * the getters then read in order. So callers fill it with setData, call rcv, then read fields in
 * the order they were written. send queues the buffer to native code on the GL thread.
 */
package common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PlatformMessage 
{
	public PlatformMessage(){
		super();
		m_baos = new ByteArrayOutputStream();
		m_dos = new DataOutputStream( m_baos );
	}
	
	public void setCmdId( int cmdId ) {
		try {
			m_dos.writeShort( cmdId );
		} catch ( IOException e ) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Getters return 0, an empty string or null instead of throwing when a read fails, for example
	 * at the end of the data.
	 */
	public short getCmdId() 
	{
		short code = 0;
		try 
		{
			code = m_dis.readShort();
		} catch (IOException e) 
		{
			e.printStackTrace();
		}
		return code;
	}
	
	public void setString( String s ) {
		try {
			if(s==null){
	    	    s="";
	        }
			// writeUTF adds a two-byte length prefix, so null goes out as just a zero length.
			m_dos.writeUTF( s );
		} catch ( IOException e ) {
			e.printStackTrace();
		}
	}
	
	public String getString() 
	{
		String str = "";
		try 
		{
			str = m_dis.readUTF();
		} catch (IOException e) 
		{
			e.printStackTrace();
		}
		return str;
	}
	
	public void setBoolean( boolean b ) {
		try {
			m_dos.writeBoolean( b );
		} catch ( IOException e ) {
			e.printStackTrace();
		}
	}

	public void setByte( byte by ) {
		try {
			m_dos.writeByte( by );
		} catch ( IOException e ) {
			e.printStackTrace();
		}
	}

	public void setInt( int i ) {
		try {
			m_dos.writeInt( i );
		} catch ( IOException e ) {
			e.printStackTrace();
		}
	}
	
	public int getInt() 
	{
		int result = 0;
		try 
		{
			result = m_dis.readInt();
		} catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		return result;
	}
	
	public byte getByte()
	{
		byte result = 0;
		try 
		{
			result = m_dis.readByte();
		} catch (IOException e) 
		{
			e.printStackTrace();
		}
		return result;
	}
	
	public byte[] getBytes(int length)
	{
		byte[] temp = new byte[length];
		try 
		{
			 m_dis.read(temp);
		} catch (IOException e) 
		{
			e.printStackTrace();
			temp = null;
		}
		
		return temp;
	}
	
	public void setData( byte[] buf, int length ) {
		try {
			m_dos.write( buf, 0, length );
		} catch ( IOException e ) {
			e.printStackTrace();
		}
	}
	
	public void send() {
		MainView.s_gameView.queueEvent( new Runnable() {
			public void run() {			
				// The buffer is copied when the runnable runs on the GL thread, not when send is
				// called, so any writes made before then are included.
				MainView.SendPlatformData( m_baos.toByteArray(), m_baos.size() );
			}
		});
	}
	
	public void rcv() {
		if ( m_dis != null ) {
			try {
				m_dis.close();
			} catch ( IOException e ) {
				e.printStackTrace();
			}
		}
		// Each call restarts reading from the first byte; later writes are not seen until rcv is
		// called again.
		m_dis = new DataInputStream( new ByteArrayInputStream( m_baos.toByteArray(), 0, m_baos.size() ) );
	}
	
	/**
	 * Clears only the write buffer; an input stream opened by rcv keeps its old snapshot.
	 */
	public void reset() {
		m_baos.reset();
	}
	
	public boolean isAvailable() {
		return m_baos.size() > 0;
	}
	
	public byte[] getData(){
		return m_baos.toByteArray();
	}
	
	@Override
	protected void finalize() throws Throwable {
	    m_dos.close();
	    m_baos.close();
		if ( m_dis != null ) {
			m_dis.close();
		}
		super.finalize();
	}
	
	private ByteArrayOutputStream m_baos;
	private DataOutputStream m_dos;
	private DataInputStream m_dis;
	
	public static final int PLATFORM_MSG_RECORD_UPDATA = 600;
	public static final int PLATFORM_MSG_RECORD_OPERATE = 601;
	public static final int PLATFORM_MSG_RECORD_DOWNDATA = 602;
}
