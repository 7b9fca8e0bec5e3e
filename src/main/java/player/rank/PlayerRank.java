/*
 * Lists player ranks and maps them to rank images kept in Client.instance.rankImages. The ids used
 * by forId are one-based positions in the enum, while getBenefit and initBenefits index the image
 * array by the zero-based ordinal. Reordering or inserting constants therefore shifts both the id
 * and the image slot of every later rank. initBenefits must run after Client.sprites is loaded and
 * before any image lookup, and it fills only the ranks it names, leaving other slots as they were.
 */
package player.rank;

import app.Client;
import app.render.CyclingSprite;
import app.render.ImageFactory;

import java.util.EnumSet;
import java.util.Set;

public enum PlayerRank {

	MODERATOR, ADMINISTRATOR, DEVELOPER, OWNER, IRONMAN, ULTIMATE_IRON, PRESTIGER, VETERAN, ENTREPRENEUR, SUPPORT, YOUTUBER, DONATOR, SUPER_DONATOR, EXTREME_DONATOR, SPONSOR, SUPER_SPONSOR, ELITE_SPONSOR, XP_VETERAN, BUGTESTER, EXTREME, HCIM, EXTREME_IRON, EXTREME_UIM, EXTREME_HCIM, WIKI, DJ, BOT, MODELER, LEGENDARY, HEROIC, ROYAL, EPIC, YR_VETEREN, YR2_VETERAN,

	PRESTIGE_MASTER, YR3_VETERAN, DISCORD_NITRO, GIM, HC_GIM, COMMUNITY_MANAGER, YR4_VETERAN, YR5_VETERAN;

	private static final Set<PlayerRank> STAFF = EnumSet.of(SUPPORT, MODERATOR, ADMINISTRATOR, DEVELOPER, OWNER);

	public static ImageFactory getBenefit(int rank) {
		// An index outside the array gives null instead of throwing; the index is an ordinal, not
		// a forId id.
		if (rank < 0 || rank >= Client.instance.rankImages.length)
			return null;
		return Client.instance.rankImages[rank];
	}

	public static PlayerRank forId(int id) {
		// Id 1 maps to MODERATOR, the first constant; zero, negative ids and ids past the last
		// constant give null.
		if (id <= 0 || id > PlayerRank.values().length)
			return null;
		return PlayerRank.values()[id - 1];
	}

	public static void initBenefits() {
		// Every slot written here needs rankImages to be longer than the largest ordinal used,
		// YR5_VETERAN's, or the assignment throws.
		Client.instance.rankImages[PRESTIGE_MASTER.ordinal()] = Client.sprites[673];

		Client.instance.rankImages[GIM.ordinal()] = Client.sprites[753];

		Client.instance.rankImages[HC_GIM.ordinal()] = Client.sprites[754];

		Client.instance.rankImages[COMMUNITY_MANAGER.ordinal()] = Client.sprites[797];
		// The sprite is stored by reference, so these offsets are set on the Client.sprites[797]
		// object itself.
		Client.instance.rankImages[COMMUNITY_MANAGER.ordinal()].offsetX = 16;
		Client.instance.rankImages[COMMUNITY_MANAGER.ordinal()].offsetY = 14;
		// Ranks with several frames get a CyclingSprite built from consecutive sprite indices.
		Client.instance.rankImages[ENTREPRENEUR.ordinal()] = new CyclingSprite(Client.sprites[697], Client.sprites[698],
				Client.sprites[699], Client.sprites[700], Client.sprites[701], Client.sprites[702]);
		Client.instance.rankImages[LEGENDARY.ordinal()] = new CyclingSprite(Client.sprites[711], Client.sprites[712],
				Client.sprites[713], Client.sprites[714]);
		Client.instance.rankImages[HEROIC.ordinal()] = new CyclingSprite(Client.sprites[715], Client.sprites[716],
				Client.sprites[717], Client.sprites[718]);
		Client.instance.rankImages[ROYAL.ordinal()] = new CyclingSprite(Client.sprites[719], Client.sprites[720],
				Client.sprites[721], Client.sprites[722]);
		Client.instance.rankImages[EPIC.ordinal()] = new CyclingSprite(Client.sprites[723], Client.sprites[724],
				Client.sprites[725], Client.sprites[726]);
		Client.instance.rankImages[YR3_VETERAN.ordinal()] = new CyclingSprite(Client.sprites[731], Client.sprites[732],
				Client.sprites[733], Client.sprites[734], Client.sprites[735], Client.sprites[736], Client.sprites[737],
				Client.sprites[738]);
		Client.instance.rankImages[DISCORD_NITRO.ordinal()] = new CyclingSprite(Client.sprites[739],
				Client.sprites[740], Client.sprites[741], Client.sprites[742], Client.sprites[743], Client.sprites[744],
				Client.sprites[745], Client.sprites[746], Client.sprites[747], Client.sprites[748]);
		Client.instance.rankImages[YR4_VETERAN.ordinal()] = new CyclingSprite(Client.sprites[800], Client.sprites[801],Client.sprites[802], Client.sprites[803], Client.sprites[804], Client.sprites[805],Client.sprites[806], Client.sprites[807]);
		Client.instance.rankImages[YR5_VETERAN.ordinal()] = new CyclingSprite(Client.sprites[808], Client.sprites[809],Client.sprites[810], Client.sprites[811], Client.sprites[812], Client.sprites[813],Client.sprites[814], Client.sprites[815]);
	}
}
