package player.rank;

import lombok.AccessLevel;
import lombok.Getter;

/**
 * A player's rank label
 */
@Getter
public final class RankLabel {

	/**
	 * The label
	 * Note that this may include an image
	 */
	private String label;
	
	/**
	 * The tag
	 */
	private final String tag;
	
	/**
	 * The color
	 */
	private final String color;
	
	/**
	 * The online level attribute
	 */
	private final int level;
	
	/**
	 * The player rank id
	 */
	@Getter(AccessLevel.NONE)
	private final int rankId;
	
	/**
	 * The player rank
	 */
	private final PlayerRank rank;

	/**
	 * Creates a new rank label
	 * 
	 * @param label The label
	 * @param tag The tag
	 * @param color The color
	 * @param level The online level attribute
	 * @param rankId The rank id
	 */
	public RankLabel(String label, String tag, String color, int level, int rankId) {
		this.label = label;
		this.tag = tag;
		this.color = color;
		this.level = level;
		this.rankId = rankId;
		// rank is null when rankId is outside 1 to the number of ranks.
		this.rank = PlayerRank.forId(rankId);
	}

	public boolean isDonatorRank() {
		// Uses raw ids: 1 to 4 are MODERATOR to OWNER and 10 is SUPPORT, the same set as the staff
		// ranks.
		return rankId > 0 && rankId <= 4 || rankId == 10;
	}

	public boolean hasIcon() {
		// Checks only image indexes 0, 1, 2, 3 and 9; other img tags do not count.
		return label.contains("<img=0>") || label.contains("<img=1>") || label.contains("<img=2>")
				|| label.contains("<img=3>") || label.contains("<img=9>");
	}

	/**
	 * Level 3 and 4 get their own colors; every other level, including negatives, falls back to
	 * the default.
	 */
	public static String colorForLevel(int level) {
		switch (level) {
		case 3:
			return "<col=C931E8>";
		case 4:
			return "<col=ca0000>";
		default:
			return "<col=B34700>";
		}
	}
}
