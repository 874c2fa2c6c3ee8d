package com.bralevo.middle.model.gameadvisor;

import java.util.List;

/**
 * Game advice around one game: the games to suggest next.
 */
public class GameAdvisorData {
    private String gameId;
    private List<String> recommendedGames;

    /**
     * Leaves both fields null.
     */
    public GameAdvisorData() {
    }

    public GameAdvisorData(String gameId, List<String> recommendedGames) {
        this.gameId = gameId;
        this.recommendedGames = recommendedGames;
    }

    public String getGameId() {
        return gameId;
    }

    /**
     * Returns the held list itself, so changes to it show here.
     */
    public List<String> getRecommendedGames() {
        return recommendedGames;
    }
}
