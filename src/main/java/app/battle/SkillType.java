package app.battle;

/**
 * Skill placement kinds, picked from skillInfo codes 0 to 6.
 */
public enum SkillType
{
    SK_T_OUTOFHERO,
    SK_T_ATTACHTOHERO,
    SK_T_LIVEOUTOFHERO,
    SK_T_BOSSCHANGE,
    SK_T_BOSS_NOSEE_HERO_POSITION,
    SK_HERO_BUFFER,
    SK_T_LINE
}
