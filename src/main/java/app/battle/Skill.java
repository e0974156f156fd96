/*
 * Builds one skill from row skillIndex of the TextTable skill tables. attackTarget turns the
 * owner's stats and the target's thresholded armor or hp into damage, applies it through takeHit,
 * and credits rewards only to the player's hero. Cooldown runs as resetCooldown to start,
 * tickCooldown each tick, and isReady to test.
 */
package app.battle;

import app.game.AchievementManager;
import app.game.Assets;
import app.game.GameScreen;
import com.valvotia.item.TextTable;

/**
* 스킬.     
*     skillId - TextTable.skillValues[..][0] 
*************************************************/
public final class Skill
{   
    /**
     * Matched against kind in attackTarget; any other kind leaves damage at 0.
     */
    public static final byte SKILL_TYPE_ATK     = 0;
    public static final int SKILL_TYPE_DEF     = 1;
    
    public int level;    
    public short kind;    
    public int baseDamage;    
    /**
     * Percent of the owner's stats[5] added in the ATK kind.
     */
    public int ownerStatScale;    
    /**
     * Percent of the owner's stats[13], not the target's, added in the DEF kind.
     */
    public int targetStatScale;   
    /**
     * Subtracted from the target's stats[17], floored at 0.
     */
    public int armorThreshold;    
    /**
     * Subtracted from the target's stats[18], floored at 0.
     */
    public int hpThreshold;   
    public Sprite owner;    
    public int skillId;                         // 스킬 번호.
    public String name;    
    public String description;// textTable.skillNames[XXX][1]
    public int cooldownMax;    
	public float cooldownLeft;
    public short[][] levelTable;// [14][3]
    /**
     * Stays null when the table code is outside 0 to 6.
     */
    public SkillType type;
    

    public Skill(int skillIndex, Sprite a_sp)
    {
        level = 0;
        kind = 0;
        baseDamage = 0;
        ownerStatScale = 0;
        targetStatScale = 0;
        armorThreshold = 0;
        hpThreshold = 0;
        cooldownMax = 0;
        cooldownLeft = 0.0F;
        
        owner = a_sp;

        switch (TextTable.skillInfo[skillIndex][3]){
            case 0: // '\0'
                type = SkillType.SK_T_OUTOFHERO;
                break;

            case 1: // '\001'
                type = SkillType.SK_T_ATTACHTOHERO;
                break;

            case 2: // '\002'
                type = SkillType.SK_T_BOSSCHANGE;
                break;

            case 3: // '\003'
                type = SkillType.SK_T_BOSS_NOSEE_HERO_POSITION;
                break;

            case 4: // '\004'
                type = SkillType.SK_HERO_BUFFER;
                break;

            case 5: // '\005'
                type = SkillType.SK_T_LIVEOUTOFHERO;
                break;
                
            case 6:
            	type = SkillType.SK_T_LINE;
            	break;

            default:
                break;
        }
        
        kind = TextTable.skillInfo[skillIndex][7];                                   // skill type
        level = TextTable.skillInfo[skillIndex][5];                                  // level
        skillId = TextTable.skillValues[skillIndex][0];                              // skill index
        baseDamage = TextTable.skillInfo[skillIndex][4];                             // base 공격력
        ownerStatScale = TextTable.skillInfo[skillIndex][1];                         // skill 구수1
        targetStatScale = TextTable.skillInfo[skillIndex][8];                        // skill 구수2
        armorThreshold = TextTable.skillInfo[skillIndex][11];
        hpThreshold = TextTable.skillInfo[skillIndex][6];
        name = TextTable.skillNames[skillIndex][0];
        description = TextTable.skillNames[skillIndex][1];
        cooldownMax = TextTable.skillValues[skillIndex][8];
        
        // A table cooldown of exactly 30000 is replaced by 10000000 ticks.
        if(cooldownMax == 30000)
            cooldownMax = 10000000;
        
        // In a constructor the field is still null, so the first branch runs.
        if(levelTable == null)
            levelTable = new short[14][3];
        else
        {
            levelTable = null;
            levelTable = new short[14][3];
        }

        // Only even-indexed entries are read; field 2 is the level, which must be 1 to 14 to index
        // a row.
        for (int j = 0; j < TextTable.skillBoxes[skillIndex].length / 2; j++){
        	short s = TextTable.skillBoxes[skillIndex][j * 2];
            int i1 = TextTable.unpackBits(s, 2);  // level
            short s1 = TextTable.unpackBits(s, 1);
            short s2 = TextTable.unpackBits(s, 3);
            short s3 = TextTable.unpackBits(s + 1, 1);
            if(levelTable != null)
            {
                levelTable[i1 - 1][0] = s1;
                levelTable[i1 - 1][1] = s2;
                levelTable[i1 - 1][2] = s3;
            }
        }
    }

     /**
    * 스킬 이용
    */
    public final int attackTarget(Sprite target)
    {
        int retScore = 0;
        int atkOwner = owner.stats[5];
        int defOwner = owner.stats[13];
        int currArmor = target.stats[17];
        int currHp = target.stats[18];
        currArmor -= armorThreshold;
        if(currArmor <= 0)
            currArmor = 0;
        
        currHp -= hpThreshold;
        if(currHp <= 0)
            currHp = 0;
        switch(kind)
        {
        case Skill.SKILL_TYPE_ATK:
        	retScore = baseDamage + atkOwner * ownerStatScale / 100;
        	// Example: base 20, owner stats[5] 80, scale 50 gives 60. Target armor 30 minus
        	// threshold 10 leaves 20, so damage is 60 * 80 / 100 = 48.
        	retScore = retScore * (100 - currArmor) / 100;
            break;

        case Skill.SKILL_TYPE_DEF:
        	retScore = baseDamage + defOwner * targetStatScale / 100;
        	retScore = retScore * (100 - currHp) / 100;
            break;
            // default:  nothing
         }

        // isCritical is read before the hit. If it was set and takeHit returns true, a type-6
        // target is put into state 19.
        boolean flg = target.isCritical;
        // The owner's power effect (effect2Timer) adds a tenth, truncated, but at least 1: 60
        // becomes 66 and 5 becomes 6.
        if(owner.effect2Timer > 0) {
            if(retScore / 10 <= 0) {
                retScore++;
            }
            else {
                retScore += retScore / 10;
            }
        }
        
        // Damage is passed negated.
        boolean flg1 = target.takeHit(-retScore, true);
        if(flg && flg1) {
            if(Assets.objectTypes[target.objectId] == 6)
            	target.setActionState(19, target.facing);
        }
        boolean isSpecialObject = target.isSpecialObject();
        // Bounty, counters and pending score go only to the player's hero, and only when
        // takeHit returns true. Special objects still give bounty and score but skip the kill
        // counters.
        if(flg1 && owner == GameScreen.instance.hero)
        {
            if(target.stats[48] > 0){
                GameScreen.instance.hero.showPlusText(target.stats[48]);
            }

            if(!isSpecialObject)
            {
                AchievementManager.incrementCounter(AchievementManager.COUNTER_KILLS);
                AchievementManager.incrementCounter(AchievementManager.COUNTER_ENEMIES);
                GameScreen.instance.countFrame();
            }
            
            // Pending score is twice the target's stats[47].
            GameScreen.instance.addPendingScore(target.stats[47] << 1);
            GameScreen.instance.applyDamage(target.stats[60]);
       }

        return retScore;
    }
    
    public final void resetCooldown() {
        cooldownLeft = (float)cooldownMax;
    }
    
    public final boolean isReady() {    
        // Ready only when the cooldown has reached 0 and the owner is not in action state 20 or
        // 21.
        return cooldownLeft <= 0.0F 
         && owner.actionState != 20  
         && owner.actionState != 21;   
    }
    
    /**
     * Each tick removes 1, or 1.34 while the owner's shock effect (effect1Timer) runs. The result
     * is clamped at 0.
     */
    public final void tickCooldown()
    {
        cooldownLeft--;
        if(owner.effect1Timer > 0) {
            cooldownLeft -= 0.34F;
        }

        if(cooldownLeft <= 0.0F) {
            cooldownLeft = 0.0F;
        }
    }
    
}
