/*
 * Lists the asset file names for the indexed effects, which SoundManager loads from the soundfe
 * folder under id feSoundBaseId plus the array index.
 */
package app.sound;

public final class SoundFileNames
{
    /**
     * The order of this array defines each index, so index 0 loads soundfe/aixi.mp3. SoundManager
     * loops over indexes 0 to 49, so the array must keep at least 50 entries.
     */
    public static final String fileNames[] = {
            "aixi.mp3", "ashe1.wav", "ashe2.wav", "astorm_exp_light.wav", "big_bomb.mp3",
            "bite.mp3", "blackhole.mp3", "bomb_06.wav", "bz2.wav", "c4bombready.wav",
            "daoguang.wav", "daota.wav", "daota2.wav", "diaoluo.wav", "dragonbreath.mp3",
            "dragoncry.mp3", "drop_04.mp3", "e_creature_cry.mp3", "flag.wav", "garen2.mp3",
            "geleifusi.mp3", "horse.mp3", "huopao.wav", "huoqiu.wav", "jianta.wav",
            "jifei.mp3", "jinfangzi.wav", "lamb.wav", "LUX1.wav", "lux11.mp3",
            "luxlight.mp3", "luxskill.mp3", "luxskill.wav", "mogu2.wav", "mogubaozha.wav",
            "paodan.mp3", "ruize.mp3", "sanjifashita.wav", "sanjijianta.wav", "sijidaota.wav",
            "sijifashita.wav", "sijijianta.wav", "sijijianta1.wav", "sijipaota.wav", "teemo.mp3",
            "timestop.mp3" ,"xfz.mp3" ,"xiaoguaisiwang.mp3" ,"zhaoxin.mp3" ,"zhaoxin2.mp3"
    };
}
