/*
 * Plain record for one achievement: the constructor copies table-derived values, and
 * AchievementManager reads and sets its public fields. completed, triggered and claimed start
 * false; completed and claimed may be restored by the manager's load.
 */
package app.game;

public final class Achievement {

	public Achievement(
		final AchievementManager owner,
		String name,
		String description,
		short id,
		int goal,
		int bonus,
		int rewardItemA,
		int rewardItemB,
		int rewardItemC,
		int watchIndex,
		int watchValue
	)	{

        this.claimed = false;
        this.rewardItemA = -1;
        this.rewardItemB = -1;
        this.rewardItemC = -1;
        this.watchIndex = -1;
        this.watchValue = -1;
        
        this.owner = owner;
        this.name = name;
        this.description = description;
        this.id = id;
        this.completed = false;
        // hasGoal is true for any non-zero goal; with goal 0, completion depends on a watched
        // setting instead of a counter.
        if (goal != 0) {
            this.hasGoal = true;
        } else {
            this.hasGoal = false;
        }
        this.goal = goal;
        this.triggered = false;
        this.bonus = bonus;
        this.rewardItemA = rewardItemA;
        this.rewardItemB = rewardItemB;
        this.rewardItemC = rewardItemC;
        this.watchIndex = watchIndex;
        this.watchValue = watchValue;
    }

    public String name;
    public short id;
    public int bonus;
    public boolean hasGoal;
    public int goal;
    public String description;
    public boolean completed;
    public boolean triggered;
    public boolean claimed;
    /**
     * Reward keys of 0 or less mean no item, because applyRewards skips them.
     */
    public int rewardItemA;
    public int rewardItemB;
    public int rewardItemC;
    public int watchIndex;
    public int watchValue;
	final AchievementManager owner;

}
