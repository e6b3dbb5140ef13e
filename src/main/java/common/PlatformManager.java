/*
 * Dispatches messages arriving from native code: it unpacks the bytes into a PlatformMessage,
 * handles audio-record commands itself and hands every other command to the platform object.
 */
package common;

/**
 *<br><b>ClassName:</b> PlatformManager
 *<br><b>Description:</b>数据处理
 */
class PlatformManager 
{
	public static void rcvData( byte[] buf, int length ) 
	{
		PlatformMessage msg = new PlatformMessage();
		msg.setData( buf, length );
		msg.rcv();
		
		short msgId = msg.getCmdId();
		byte operation;
		// Incoming ids are negated before matching, so an id of -601 selects the record case,
		// while decode still receives the original negative id.
		switch (-msgId)
		{
			case PlatformMessage.PLATFORM_MSG_RECORD_OPERATE:
				operation = msg.getByte();
				if (operation == 1)
				{
					AudioCenter.getAudioCenter().recordSpeexAudio();
				}
				else if (operation == 0)
				{
					AudioCenter.getAudioCenter().stopRecord();
					byte[] result = AudioCenter.getAudioCenter().getByteData();
					
					if(result.length>0)
					{
						System.out.println("data Length ================"+result.length);
					    PlatformMessage backmsg = new PlatformMessage();
						backmsg.setCmdId(PlatformMessage.PLATFORM_MSG_RECORD_DOWNDATA);
				        backmsg.setInt(result.length);
				        backmsg.setData( result, result.length );
				        backmsg.send();
				    }
				}
				else if (operation == 2)
				{
					int dataLength = msg.getInt();
					byte[] data = msg.getBytes(dataLength);
					AudioCenter.getAudioCenter().playSpeexAudio(data);
				}
				break;
			default:
				MainView.s_platform.decode( msg, msgId );
				break;
		}
	}
}
