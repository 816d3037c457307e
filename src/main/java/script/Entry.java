/*
 * Holds one entry of a section. Its parameters are read with the owning section's format codes,
 * and the typed getters check that code before casting. They return -1 or null on a bad index or a
 * wrong type instead of throwing.
 */
package script;

import java.io.DataInputStream;
import java.util.Vector;

public final class Entry
{
	// 【入口数据】
	Section section = null; // 所属段落
	
	// 【入口参数】：存的时候的类型需要与section.data[index]类型匹配
	private Vector params; // 参数
	
	// 【构造函数】
	public Entry(Section _parent)
	{
		section = _parent;
	}
	
	// 【读取入口】
	public final void load(DataInputStream _in) throws Exception
	{
		// 创建并读取参数表
		params = new Vector();
		// Every entry of a section shares the section's format, so the constructor must set
		// section before load runs.
		ScriptManager.readParams(params, _in, section.data);
	}


	// 【读取入口的int资料】       ------》获取参数信息
	public final int getInt(int index	)
	{
		if (params == null || index < 0 || index >= params.size() || section == null){
			return -1;
		}
		
		// Only DATA_INT passes here; slots coded DATA_X, DATA_Y or DATA_MAP also hold Integers but
		// still give -1.
		if (section.data[index] != ScriptManager.DATA_INT){
			return -1;
		}
		
		Integer data = (Integer)params.elementAt(index);
		
		return data.intValue();
	}
	
	// 【读取入口的String资料】————获取参数信息
	public final String getString(int index)
	{
		if (params == null || index < 0 || index >= params.size() || section == null){
			return null;
		}

		if (section.data[index] != ScriptManager.DATA_STRING){
			return null;
		}
		
		return (String)params.elementAt(index);
	}

	// 【释放入口】
	public final void release()
	{
		section = null;
	
		if (params != null){
			params.removeAllElements();
			
			params = null;
		}
	}
}
