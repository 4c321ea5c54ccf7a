/*
 * Pairs a season and an episode number with field-based equality, so equal pairs act as the same
 * HashMap or HashSet key.
 */
package ro.garnerio.android.player;

public class EpisodeIndex {
    public int season;
    public int episode;
    public EpisodeIndex(int inSeason, int inEpisode) {
        this.season = inSeason;
        this.episode = inEpisode;
    }
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof EpisodeIndex)) return false;
        EpisodeIndex ei = (EpisodeIndex) o;
        return season == ei.season && episode == ei.episode;
    }
    @Override
    public int hashCode() {
        // Example: season 2, episode 3 gives 17*31+2=529, then 529*31+3=16402.
        int result = 17;
        result = 31 * result + season;
        result = 31 * result + episode;
        return result;
    }
}
