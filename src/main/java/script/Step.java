/*
 * Represents one executor step: condition clauses followed by action clauses. execute checks the
 * conditions against the scene once, then runs the actions in order and can pause after any of
 * them when the scene says it cannot continue. cursor keeps the next action index between calls,
 * so a resumed step neither rechecks its conditions nor repeats an action.
 */
package script;

import java.io.DataInputStream;
import com.GameScene;
import util.GameData;
import util.GameUtil;

// 【步骤】
public final class Step implements GameData{

        // 【条件子句】
        public Clause[] conditions = null; // 条件子句

        // 【动作子句】
        public Clause[] actions = null; // 动作子句

        // 【内部资料】
        private short cursor = -1; // 推进点位
       // 【本步骤条件满足后的推进点位】当步骤条件满足时，告知执行者当前步骤为进度处


        // 【加载步骤数据】
        public final void load(DataInputStream _in) throws Exception
        {
               int i = 0; // 循环变量

               // 条件子句
               short clauseLen = GameUtil.readShortValue((short)0, _in);
          	   conditions = new Clause[clauseLen];

               for (i = 0; i < conditions.length; i++){
            	   conditions[i] = new Clause(ScriptManager.RULE_CONDITION);
            	   conditions[i].load(_in);
               }


           	// 动作子句
       	   clauseLen = GameUtil.readShortValue(clauseLen, _in);
       	   actions = new Clause[clauseLen];

           for (i = 0; i < actions.length; i++){
               	actions[i] = new Clause(ScriptManager.RULE_ACTION);
               	actions[i].load(_in);
           }

        }


	// 【释放步骤数据】
	public final void release()
	{
		int i = 0; // 循环变量
		
		if (conditions != null){
			for(i = 0;i < conditions.length; i++){
				conditions[i].release();
				conditions[i] = null;
			}
			conditions = null;
		}
		
		if (actions != null){
			for(i = 0;i < actions.length;i++){
				actions[i].release();
				actions[i] = null;
			}
			actions = null;
		}
	}
	
	// 【重设步骤】
	public final void reset()
	{
		// With cursor at -1, the next execute checks the conditions again and starts from the
		// first action.
		cursor = -1;
	}
	
	// 【执行步骤】
	public final boolean execute(GameScene _context)
	{
		int i = 0; // 循环变量
		
		// 某些状况下要停止执行
		if (!_context.canContinue()){
			// A blocked scene stops the step before any condition check and leaves cursor as it
			// was.
			return false; // 阻塞，暂不执行
		}
			
		
		// 判断是否满足条件
		if (cursor < 0){
			Clause condition = null;
			
			for(i = 0; i < conditions.length; i++){
				condition = conditions[i];
				
				// 条件不足则跳过本步骤
				if (!_context.checkCondition(condition.id, condition.args)){
					// Unmet conditions skip the step but return true, so the executor moves on to
					// the next step instead of waiting.
					return true; // 未成立，本步骤不执行
				}
			}
			
			// From here on the conditions count as met until the step completes or is reset.
			cursor = 0; // 初始化推进点位
		}

		// 执行子句
		Clause action = null;
		
		for(i = cursor; i < actions.length; i++){
			action = actions[i];

			_context.executeAction(action.id, action.args);
			
			// cursor moves past the action before the check, so a pause never repeats it. Example
			// with three actions: action 0 runs, the scene blocks, cursor is 1 and false is
			// returned; the next call runs actions 1 and 2.
			cursor++;
				
			// 某些状况下要停止执行
			if (!_context.canContinue()){
				return false; // 被阻塞，未结束
			}
		}
		
		// 重设推进点位
		cursor = -1;
		
		return true; // 步骤已经执行完毕
	}
}
