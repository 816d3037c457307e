/*
 * Represents one script executor: its matcher and condition clauses are read with the script
 * header, while its steps are loaded on demand and dropped when they finish. match tests a rule id
 * and arguments against the matchers and the conditions against the scene, loads steps if needed
 * and sets the position to step 0. advance then runs steps until one waits or all are done. The
 * position currentStep is static, so it is shared by every executor, and starting one executor
 * overwrites any other's position.
 */
package script;

import java.io.DataInputStream;
import java.util.Vector;
import com.GameScene;
import util.GameData;
import util.GameUtil;

//【执行者】
public final class Executor implements GameData
{
        // 【执行者ID】（实际上是ExecutorIndex）
        public short index = 0; // 序号
        // 【是否预加载】
       public boolean optional = false; // 非预加载
       // 【执行者匹配子句】
        public Clause[] matchers = null; // 匹配子句
        // 【执行者条件子句】
        public Clause[] conditions = null; // 条件子句
       // 【执行者步骤】
        public Step[] steps = null; // 步骤
		
        // 【内部资料】
        // 【执行者总数】
        public static short count = 0; // 总数
        // 【当前执行步骤】
		private static int currentStep = -1;
			
		
        // 【构造函数】
		public Executor() {};
		
		
		//载入执行者
       public final void load(DataInputStream _in) throws Exception
       {
               // 设定执行者ID
               index = count;
               // Indices follow load order, so when loading starts from a count of 0 each index
               // equals the executor's position in ScriptManager.executors, which loadExecutors
               // and counts rely on.
               count++;

               int i = 0; // 循环变量


               // 预加载标志
               optional = GameUtil.readBooleanValue(optional, _in);

               // 匹配子句
               short matcherLen = GameUtil.readShortValue((short)0, _in);
               // A stream declaring zero matchers gives an empty array, and such an executor can
               // never match because matchOK stays false.
               matchers = new Clause[matcherLen];

               for (i = 0; i < matcherLen; i++){
            	   matchers[i] = new Clause(ScriptManager.RULE_MATCH);
            	   matchers[i].load(_in);
               }

               // 条件子句
               short conditionLen = GameUtil.readShortValue(matcherLen, _in);
               // Conditions are parsed with the condition format table; an empty array lets
               // checkAll pass.
               conditions = new Clause[conditionLen];

               for (i = 0; i < conditionLen; i++){
                       conditions[i] = new Clause(ScriptManager.RULE_CONDITION);
                       conditions[i].load(_in);
               }


       }

   	
       // 【载入执行者步骤数据】
       final void loadSteps(DataInputStream _in)
       {
               try
               {
            	   if (ScriptManager.packed)
            	   {
            		   // In packed mode each executor's steps live in their own resource named by
            		   // its index, and the passed stream is replaced. Otherwise the caller's
            		   // shared stream is read in place, already positioned at this executor's
            		   // block.
            		   String path = "/res/script/te_" + index + ".bin";

            		   _in = GameUtil.openResource(path);
            	   }
            	   
                   int i = 0; // 循环变量

                   // 步骤
                   short stepLen = GameUtil.readShortValue((short)0, _in);
                   steps = new Step[stepLen];

                   for (i = 0; i < stepLen; i++){
               		steps[i] = new Step();
                               steps[i].load(_in);
               }
               }catch(Exception e){
            	   // A failed read keeps no steps, so advance finds none and match reloads them.
            	   steps = null;
            	   e.printStackTrace();
               }finally{
               	// Only a stream opened here is closed; in unpacked mode the shared stream belongs
               	// to loadExecutors, which keeps reading later executors from it.
               	if (ScriptManager.packed && (_in != null)){
                       try{
                               _in.close();
                       }catch(Exception e){
                               e.printStackTrace();
                       }
               	}
               }
       }

       // 【释放执行者步骤数据】
       public final void releaseSteps()
       {
	   // After this steps is null, so the next successful match loads them again.
	   if (steps != null){
	   	for (int i = 0; i < steps.length; i++){
	   		steps[i].release();
                        steps[i] = null;
	   	}

                steps = null;
           }
       }

       // 【释放执行者资料】
        public final void release()
        {

                int i = 0; // 循环变量

                // 释放匹配子句
                if (matchers != null){
                	for(i = 0;i < matchers.length;i++){

                        matchers[i].release();
                        matchers[i] = null;
                	}
                        matchers = null;
                }

                // 释放条件子句
                if (conditions != null){
                	for(i = 0;i < conditions.length;i++){

                        conditions[i].release();
                        conditions[i] = null;
                	}
                	conditions = null;
                }

                // 释放步骤数据
                if (steps != null){
                	for (i = 0; i < steps.length; i++){
                		steps[i].release();
                		steps[i] = null;
                	}
                	steps = null;
                }
        }


       // 【开启执行步骤】
        public final void start(int stepIndex)
        {
                // Out-of-range indices are ignored and keep the position match set; for example
                // start(-1) right after a match still begins at step 0.
                if ((stepIndex >= 0) && (steps != null) && (stepIndex < steps.length)){
                        currentStep = stepIndex;
                }
        }

        // 【重设执行步骤】
        public final void reset()
       	{
               	// 停止执行
               	if ((currentStep >= 0) && (steps != null) && (currentStep < steps.length)){
                       // A step paused between actions keeps its cursor, so without this reset it
                       // would resume mid-step the next time it runs.
                       steps[currentStep].reset();
                }

               	// 路径指向无效
               	currentStep = -1;
       	}

        // 【执行步骤】
        public final boolean advance(GameScene _context)
        {
                int i = 0; // 循环变量

                // 参数确认
                if (currentStep < 0 || steps == null || currentStep >= steps.length){
                        // An executor with nothing in progress is reported as finished, so callers
                        // can treat it as done.
                        currentStep = -1;
                        return true;
                }

                // The current step may be resuming after a wait, so it runs first on its own; when
                // it returns false, currentStep is left unchanged so the same step is retried on
                // the next call.
                if (!steps[currentStep].execute(_context)){
                    	return false; // 等待
                }
                // Example with three steps and currentStep 0: step 0 and step 1 finish, step 2
                // waits, so currentStep becomes 2, false is returned and the next call resumes at
                // step 2.
                currentStep++;

                // 实施后续步骤
                for (i = currentStep; i < steps.length ; i++){
                        if (!steps[i].execute(_context)){
                               currentStep = i;
                               return false; // 等待
                        }
                }

                // 重设路径
                currentStep = -1;

                // 内存回收
                releaseSteps();

                // The steps were released just above, so running this executor again makes match
                // reload them.
                return true; // 步骤已经执行完毕
         }

         // 【执行者匹配】
        public final boolean match(GameScene _context, int ruleID, Vector ruleArgs)
        {
                int i = 0; // 循环变量

                // 参数确认
                if ((ruleArgs == null) || (ruleID < 0) || (ruleID >= ScriptManager.intFormats.length)){
                        // ruleArgs must hold exactly as many elements as the rule's match format
                        // lists, the same count the matcher clauses were parsed with.
                        return false;
                }
                if (ruleArgs.size() != ScriptManager.intFormats[ruleID].length){
                        return false;
                }


                // 子句匹配判定
                Clause matcher = null; // 子句
                boolean matchOK = false; // 匹配成功

                // The first matcher with the same id and equal arguments wins. Arguments are
                // compared with equals, so int parameters must be passed as Integer objects to
                // equal the ones readParams stored. Example: rule 3 with args [Integer 5, Integer
                // 7] matches a matcher with id 3 and args [5, 7] but not one with [5, 8].
                for (i = 0; i < matchers.length; i++){
                        matcher = matchers[i];

                        // 匹配判定
                        if (matcher.id != ruleID || matcher.args == null || matcher.args.size() != ruleArgs.size()){
                                continue;
                        }

                       // 比对别种参数
                        int j = 0; // 循环变量
                        for (j = 0; j < ruleArgs.size(); j++){

                            	if (!matcher.args.elementAt(j).equals(ruleArgs.elementAt(j))){
                                        break;
                                }
                        }
                        // Every argument matched, which a zero-argument rule does at once.
                        matchOK = (j == ruleArgs.size());

                        // 指定条目匹配成功
                        if (matchOK){
                                break;
                        }
                }

                // 匹配结果确认
                if (!matchOK){
                        // Conditions are tested only after some matcher fits, so their scene
                        // checks run just for candidate executors.
                        return false; // 执行者不匹配
                }

                // 执行者条件检查确认
                if (!checkAll(_context, conditions)){
                        return false; // 条件不足
                }

                // 执行者步骤载入
                if (steps == null){
                    // 步骤载入
                    int[] temp = new int[1];
                    // Loading goes through ScriptManager so that unpacked mode can skip the other
                    // executors' blocks in the shared file. optional false lets an executor that
                    // is not flagged for preload be read. Position 0 is set below even if loading
                    // failed, and advance then ends at once because steps is null.
                    temp[0] = index;

                    ScriptManager.loadExecutors(temp, false);
                }
                
                // 重设推进点位
                currentStep = 0;

                // 准备执行
                return true;
  	}


  	// 【执行子句条件检查】
    public static final boolean checkAll(GameScene _context, Clause[] _clauses)
    {
        	int i = 0; // 循环变量

        	// 条件集合判定
        	if ((_context == null) || (_clauses == null)){
                	// A null context or clause array fails, while an empty array passes because
                	// the loop never runs.
                	return false;
        	}

        	// 执行条件检查
        	Clause condition = null;

        	for (i = 0; i < _clauses.length; i++){
        		condition = _clauses[i];
                        
                    	// Clauses are checked in order, and the first unmet one stops the rest
                    	// from being evaluated.
                    	if (!_context.checkCondition(condition.id, condition.args)){
                            	return false; // 条件不足
                    	}
        	}

        	return true; // 条件集合满足要求
    }

}
