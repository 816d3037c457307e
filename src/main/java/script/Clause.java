/*
 * Holds one script clause: an id read from the stream plus an argument list parsed with the format
 * chosen by this clause's kind and id.
 */
package script;

import java.io.DataInputStream;
import java.util.Vector;
import util.GameData;
import util.GameUtil;

//【子句】
public final class Clause implements GameData
{
	// 【子句ID】
	public short id = 0; // 序号
	
	// 【子句种类】
	public byte kind = 0; // 子句种类
	
	// 【参数数组】
	public Vector args = null; // 参数数组
	
	// 【构造函数】
	public Clause(byte _kind)
	{
		kind = _kind;
	}
	
	// 【从档案中获取资料】
	public final void load(DataInputStream _in) throws Exception
	{
		// 读取全局id
		id = GameUtil.readShortValue(id, _in);

		// 参数列表
		args = new Vector();
		// The id must be read before this lookup because it picks the format; an unknown kind or
		// id gives null, and args stays empty.
		byte[] format = ScriptManager.getFormat(kind, id);
		ScriptManager.readParams(args, _in, format);
	}

	// 【释放资料】
	public final void release()
	{
		if (args != null){
			args.removeAllElements();
			
			args = null;
		}
	}
}
