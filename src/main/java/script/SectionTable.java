package script;

import java.io.DataInputStream;
import util.GameUtil;

/**
 * Sections are addressed by their position in load order, and getRecord relies on that order.
 */
public final class SectionTable
{
	// 【段落表】
	private Section[] sections = null; // 段落

        // 【从档案中获取段落表】
       	public final void load(DataInputStream _in) throws Exception
       	{
        	int j = 0;
			
            	// 读取数据长段落的数目
            	sections = new Section[GameUtil.readShortValue((short)0, _in)];
			
            	// 按照顺序读入段落
            	for (j = 0; j < sections.length; j++){
                	sections[j] = new Section();
                	sections[j].load(_in);
            	}
       	}

       	// 【获取指定入口】
       	public final Entry getRecord(int sectionID, int entryIndex)
       	{
        	// 判断参数是否有效
            if ((sectionID < 0) || (sectionID >= sections.length))       return null;

        	// 获取指定的段落
        	Section section = sections[sectionID];

        	// 获取指定入口
        	if (entryIndex < 0 || entryIndex >= section.entries.size()){
            	return null; // 入口指定不正确
        	}

		return (Entry)section.entries.elementAt(entryIndex);
       	}

       	// 【释放段落表】
       	public final void release()
       	{
        	int j = 0; // 循环变量
			
        	// 清掉每个段落
        	if (sections != null){
            	for (j = 0; j < sections.length; j++){
                		sections[j].release();
                		sections[j] = null;
            	}
            	sections = null;
        	}
       	}
}
