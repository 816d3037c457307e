/*
 * Loads the whole script from one resource and drives executors at run time. load reads, in a
 * fixed order, number and string tables, three parameter format tables, the section table, the
 * packed flag, every executor's header and, in unpacked mode, per-executor offsets. Steps come
 * later, through loadExecutors or on demand from Executor.match. At run time setContext supplies
 * the scene, dispatch makes the first fitting executor current, finish advances it until it
 * completes and counts the run, and cancel abandons it. All state is static and shared, and reset
 * drops it so that load can run again.
 */
package script;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import com.GameScene;
import util.GameData;
import util.GameUtil;

//【脚本管理员】
public final class ScriptManager implements GameData
{
        // 【内部资料】
        // 【脚本档案内容】
        public static int[] counts = null; // count
        /**
         * numbers and strings hold the script's pooled constants; load fills them and reset clears
         * them.
         */
        public static int[] numbers = null; // number
        public static String[] strings = null; // string

       // 【脚本指令】（每个脚本有 ?个指令）Array-2
        // 参数格式：
        // 0：Int类型
        // 1：String类型
        public static byte[][] intFormats = null; // intFormat
        /**
         * Each table is indexed by rule id and holds one format code per parameter. getFormat
         * picks intFormats for match clauses, stringFormats for conditions and mixedFormats for
         * actions.
         */
        public static byte[][] stringFormats = null; // stringFormat
        public static byte[][] mixedFormats = null; // mixedFormat

        // 【指令解释】（数据涉及到所有的数字和字符串以及操作的各种可能）
        public static SectionTable table = null; // table

        // 【执行者数据】
        public static Executor[] executors = null;
 
        // 【是否从包中读入】
        public static boolean packed = true;
        
        // 【读入指令偏移量】
        private static int[] offsets = null; // offsets
        
        // 【参数种类】
        public static final byte RULE_MATCH = 0; // 匹配参数
        /**
         * Clause kinds passed to getFormat to choose the format table.
         */
        public static final byte RULE_CONDITION = 1; // 条件参数
        public static final byte RULE_ACTION = 2; // 动作参数

        // 【数据格式】
        public static final byte DATA_INT = 0; // 整型
        /**
         * Format codes read by readParams: DATA_STRING reads a string, and each of the other four
         * reads an int stored as an Integer.
         */
        public static final byte DATA_STRING = 1; // 字符串
        public static final byte DATA_X = 2; // 整型
        public static final byte DATA_Y = 3; // 整型
        public static final byte DATA_MAP = 4; // 整型

        // 【游戏环境】
        private static GameScene context = null;

        // 【当前执行者】
        private static Executor current = null;

        private ScriptManager(){}

        // 【读入参数格式】
        private static byte[][] readFormats(DataInputStream _in) throws Exception
        {
                int i = 0, j = 0; // 循环变量
                short totalFormats = 0; // 格式总数
                short formatLen = 0; // 格式个数

                // 读入总数
                totalFormats = GameUtil.readShortValue(totalFormats, _in);
                // A count of zero gives an empty table, and any getFormat lookup on it then
                // returns null.
                byte[][] formats = new byte[totalFormats][];

                // 读入数据
                for (i = 0; i < totalFormats; i++){
                        // 读入单个指令的格式
                        formatLen = GameUtil.readShortValue(formatLen, _in);
                        formats[i] = new byte[formatLen];

                        for (j = 0; j < formatLen; j++){
                        	// Codes are stored unchecked; a code outside 0 to 4 later makes
                        	// readParams read and add nothing for that slot.
                        	formats[i][j] = GameUtil.readByteValue(formats[i][j], _in);
                        }
                }
                return formats;
        }

       // 【加载脚本档案】（从包中获取）
       public static final boolean load(){
           	int i = 0; // 循环变量
            String path = "/res/script/script.bin"; // 档案路径
            DataInputStream _in = null;

           try{
               		// The stream carries no tags, so each table must be read in exactly the order
               		// it was written.
               		_in = GameUtil.openResource(path);

               		// 数值表
               		numbers = new int[GameUtil.readShortValue((short)0, _in)];

               		for (i = 0; i < numbers.length; i++){
                   			numbers[i] = GameUtil.readIntValue(numbers[i], _in);
               		}

               		// 字符串表
               		strings = new String[GameUtil.readShortValue((short)numbers.length, _in)];

               		for (i = 0; i < strings.length; i++){
                   			strings[i] = GameUtil.readStringValue(strings[i], _in);
               		}
   
               		// 脚本指令
               		intFormats = readFormats(_in);
               		stringFormats = readFormats(_in);
               		mixedFormats = readFormats(_in);
   
               		// 段落表
               		table = new SectionTable();
               		table.load(_in);
               		
               		// 是否从包中读入
               		packed = GameUtil.readBooleanValue(packed, _in);

               		// 执行者
              		executors = new Executor[GameUtil.readShortValue((short)strings.length, _in)];
              	   	// counts gets one slot per executor so that finish can count completions by
              	   	// Executor.index. This relies on Executor.count being zero before the loop,
              	   	// which reset restores.
              	   	counts = new int[executors.length];

               		for (i = 0; i < executors.length; i++){
                           executors[i] = new Executor();
                           // Only headers are read here; steps stay null until loadExecutors or a
                           // successful match loads them.
                           executors[i].load(_in);
               		}


               		// 读入偏移数据
               		if (!packed){
                   		// The offsets follow the headers and exist only in unpacked mode, where
                   		// loadExecutors uses offsets[i] as the byte count to skip past executor
                   		// i's block in the shared steps file.
                   		offsets = new int[executors.length];

                   		for (i = 0;i < executors.length; i++){
                       			offsets[i] = GameUtil.readIntValue(offsets[i], _in);
                   		}
               		}

           } catch(Exception e){
                   System.out.println("[loadScripts: " + path + " error " + e + "]");
                   e.printStackTrace();
						
                   // A failure leaves the tables read before the error assigned and later ones
                   // unchanged; only this return value shows whether loading succeeded.
                   return false; // 档案读取失败
           } finally {
			   if (_in != null){
				   try{
					   _in.close();
				   }catch(IOException e){}
			   }
           }

           return true; // 档案读取完毕
        }


        // 【加载执行者步骤】
        public static final void loadExecutors(int[] indexs, boolean optional)
        {
                int i = 0; // 循环变量
               	
               	// Requires load to have run; with no executors nothing is read.
               	if (executors == null){
                       return;
               	}
               	
               	DataInputStream _in = null;
               	
                try{
                	// In unpacked mode all step blocks come from one shared file read in executor
                	// order. In packed mode the stream stays null, and each executor opens its own
                	// file in loadSteps.
                	if (!packed){
                		String path = "/res/script/te_all.bin";
                		
               	    	_in = GameUtil.openResource(path);
                	}
                	
                	Executor executor = null;
                	
                	for (i = 0; i < executors.length; i++){
                		executor = executors[i];
                		
                		// 如果指定载入指定的执行者
                		boolean loadIt = true;
                		
                		// A null list selects every executor; otherwise only listed positions
                		// load. Example: indexs {2} with three executors loads only executor 2,
                		// after skipping blocks 0 and 1 in unpacked mode.
                		if (indexs != null){

                                        	// 判断是否在指定列表中
                                        	int j = 0; // 循环变量
                                        	boolean isValid = false; // 在列表中

                                        	for (j = 0; j < indexs.length; j++){
	                                        	if (indexs[j] == i){
                                        	           	isValid = true;
                                        	           	break;
                                               			}
                                               	}
                                       	   	if (isValid == false){
                                           	   		loadIt = false; // 不在列表中：不载入
                                       	}
		
                		}
	            		
	            		// With optional true, only executors flagged for preload load, on top of
	            		// the index filter.
	            		if (optional && !executor.optional){
	            			loadIt = false; // 不是指定预加载的资料
	            		}
	            		
	            		if (packed){
	            			if (!loadIt){
	            				continue;
	            			}
	            		}else{
	            			if (!loadIt){
	            				// Skipped executors must still be passed over in unpacked mode so
	            				// the stream lines up with the next block; skip moves relative to
	            				// the current position.
	            				_in.skip(offsets[i]);
	            				continue;
	            			}
	            		}
	            		
	            		// loadSteps handles its own read errors, but an exception from skip ends
	            		// this loop and leaves later executors unloaded.
	            		executor.loadSteps(_in);
                	}
                } catch(Exception e){
               		e.printStackTrace();
                }finally{
                      	if (_in != null)
                      	{
                           	try{
                                   _in.close();
                       		}catch(IOException e){}
                       	}
               	}
        }

        //【释放执行者步骤】
       	public static final void releaseExecutors(int[] indexs)
        {
        	int i = 0; // 循环变量

            if (executors == null)       return;

        	// A null list releases the steps of every executor; listed indices outside the array
        	// are logged and skipped rather than thrown on.
        	if (indexs != null)
        	{
                int executorIndex = 0;

                for (i = 0; i < indexs.length; i++){

                	// 判断索引是否有效
                        executorIndex = indexs[i];

                        if ((executorIndex < 0) || (executorIndex >= executors.length) || (executors[executorIndex] == null)){
                        	System.out.println("releaseExcutors error");
                            continue;
                        }
                        executors[executorIndex].releaseSteps();
                }
        	}else{
                for (i = 0; i < executors.length; i++){
                  	executors[i].releaseSteps();
                }
        	}
        }

		// 【释放通用执行者的步骤】
    	public static final void releaseCommon()
    	{
        	// 要释放的执行者
        	int[] releaseIndexs = {
                1, 2, 3, 4, 5, 6, 18, 23, 27, 34, 35, 41
        	};

        	// Going through releaseExecutors means that listed indices beyond the loaded executor
        	// count are only logged.
        	ScriptManager.releaseExecutors(releaseIndexs);
    	}

		// 【回收资源】
        public static final void reset()
        {

                // 脚本内容
                counts = null;
                numbers = null;
                strings = null;

                // 脚本指令
                intFormats = null;
                stringFormats = null;
                mixedFormats = null;

                // 段落表
                if (table != null){
               	 		table.release();
               	 		table = null;
                }

                // 偏移数据
                offsets = null;

                // 执行者
                int i = 0; // 循环变量
                // Each executor is released so that its clauses and steps drop their argument
                // vectors.
                if (executors != null){
                        for (i = 0;i < executors.length; i++){
                                executors[i].release();
                                executors[i] = null;
                        }
                    	// Executor.count is zeroed after this so the next load numbers executors
                    	// from 0 again, matching their array positions.
                    	executors = null;
                }

                // 重设执行者总数
                Executor.count = 0;
        }


        // 【设定执行环境】
        public static final void setContext(GameScene _context)
        {
             	// dispatch uses this scene for matching and finish uses it for execution; with
             	// none set, finish reports done without running anything.
             	context = _context;
        }

        // 【执行当前事件】
        public static final boolean finish()
        {
                // 参数确认
                if ((context == null) || (current == null)){
                        // Nothing to run counts as finished.
                        return true;
                }

                // 当前事件执行
                if (!current.advance(context)){
                        // A waiting executor stays current, so a later call resumes it from its
                        // saved step.
                        return false; // 等待
                }

                // 执行事件记数
                counts[current.index]++;

                // 当前事件设为null
                current = null;

                // current is cleared after counting so that a new dispatch can set another
                // executor.
                return true; // 当前事件执行完毕
        }

        // 【激活指定执行者】
        public static final boolean dispatch(int ruleID, Vector ruleArgs, int stepIndex)
        {
                int i = 0; // 循环变量
                Executor executor = null;
                boolean match = false; // 匹配成功

              	// 参数确认
              	if ((ruleArgs == null) || (ruleID < 0) || (ruleID >= intFormats.length) || (intFormats[ruleID].length != ruleArgs.size())){
                      	return false;
              	}


               	// Executors are tried in array order, and the first match becomes current,
               	// replacing whatever was current before.
               	for (i = 0; i < executors.length; i++){

                       	executor = executors[i];

                      	if (executor.match(context, ruleID, ruleArgs)){
                               	match = true;
                               	current = executor;
                               	break;
                       	}
               	}

                // 找到执行者则设定起始步骤
                if (match){
                       	// match already set step 0, so an out-of-range stepIndex simply starts
                       	// from the beginning.
                       	current.start(stepIndex);
               	}


               	return match;
        }


        // 【取消执行者】
        public static final void cancel()
        {
                // Resetting clears the paused step's action cursor; the executor's steps stay
                // loaded.
                if (current != null){
                        current.reset();
                }
                current = null;
        }




		// 【获取指令参数格式】
        static final byte[] getFormat(byte ruleKind, short ruleID)
        {
                byte[][] formats = null;

                // Any kind other than the three rule kinds leaves formats null.
                switch (ruleKind){
	                case RULE_MATCH:
                      		formats = intFormats;
		                break;
            	    case RULE_CONDITION:
            	        formats = stringFormats;
               		    break;
               	    case RULE_ACTION:
               		    formats = mixedFormats;
                		break;
                }

               	// A null result makes readParams return at once, so the clause gets an empty
               	// argument list.
               	if (formats == null || (ruleID < 0) || (ruleID >= formats.length)){
               		System.out.println("error in getPramFormat_Function");
               		return null;
               	}

                return formats[ruleID];
        }

        // 【读取指令参数】（读取参数并存储读出来的资料）
        // 读取并存储参数
        public static final void readParams(Vector params, DataInputStream _in, byte[] paramFormat) throws Exception
        {
           	// Any null argument ends the call with nothing read.
           	int i = 0; // 循环变量

          	// 判断参数有效性
          	if ((params == null) || (_in == null) || (paramFormat == null)) return;

           	// 读取
           	int rdInteger = 0; // 整数
           	String rdString = null; // 字符串

           	// Example: format {0, 1, 4} reads an int, a string and an int, leaving [Integer,
           	// String, Integer] in params. Codes outside 0 to 4 read and add nothing, so params can
           	// end up shorter than the format.
           	for (i = 0; i < paramFormat.length; i++){

               		// 定义参数的类型
        		switch (paramFormat[i]){     
               			// 整型参数
               			case DATA_INT:
               			case DATA_X:
               			case DATA_Y:
               			case DATA_MAP:
               				rdInteger = GameUtil.readIntValue(rdInteger, _in);
               				params.addElement(new Integer(rdInteger));
               				break;

               			// 字符串参数
               			case DATA_STRING:
               				rdString = GameUtil.readStringValue(rdString, _in);
               				params.addElement(rdString);
               				break;
           			}
           	}
        }
}
