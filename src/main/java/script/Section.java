/*
 * Represents one section: a list of format codes followed by entries whose parameters are all
 * parsed with those codes, each entry keeping a link back to this section.
 */
package script;

import java.io.DataInputStream;
import java.util.Vector;
import util.GameUtil;

final class Section
{
	// 【脚本段落】
	public byte[] data = null; // 数据
	public Vector entries = null; // 入口
	
	// 【构造函数】
	public Section(){} // Section
	
	// 【读入段落数据】
	public final void load(DataInputStream _in) throws Exception
	{
		int i = 0;
		
		// 读入段落数据
		short dataLength = GameUtil.readShortValue((short)0, _in);
		// data must be filled before the entries load, since every Entry.load reads with it.
		data = new byte[dataLength];
		
		for (i = 0; i < data.length; i++)
		{
			data[i] = GameUtil.readByteValue((byte) 0, _in);
		}
		
		// 读入段落的所有入口
		short entryNum = GameUtil.readShortValue(dataLength, _in);
		
		entries = new Vector();
		
		Entry entry = null;
		
		for (i = 0; i < entryNum; i++)
		{
			entry = new Entry(this);
			entry.load(_in);
			entries.addElement(entry);
		}
		
	}
	
	// 【释放段落数据】
	public final void release()
	{
		int i = 0;
		
		data = null;
		
		if (entries != null)
		{
			for (i = 0; i < entries.size(); i++)
			{
				Entry entry = (Entry)entries.elementAt(i);
				
				// Each entry drops its parameters and its section link; the entries vector itself
				// stays assigned.
				entry.release();
			}
		}
	}
}
