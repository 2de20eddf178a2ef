/*
 * Maps textual genre codes onto a small set of bit-flag categories, and turns those flags back
 * into localized display names. A static table is built once when the class loads. It links each
 * lower-case code to an int mask with one or more category bits set. getSympleGanre normalises a
 * raw code, looks it up, and falls back to the "other" bit when the code is unknown. getAllGanre
 * renders every set category of a mask as a comma-separated list, while getGanreName picks only
 * the first set category in a fixed order. Both name methods read their text from
 * AlApp.main_resource by R.string id, so that holder must be ready before either is called.
 */
package com.obrovex.formats;

import com.obrovex.alr.AlApp;
import com.obrovex.alreader.R;

import java.util.HashMap;

/**
 * Only static members live here; because each category constant is a single bit, several genres
 * can be combined with | into one int and tested with &.
 */
public class AlGenre {
	/**
	 * The constants are distinct powers of two from 0x2 up to 0x40000, so no two categories share
	 * a bit and any combination fits in an int. Bit 0x1 belongs to no constant, so a mask holding
	 * only that bit is named like LGR_OTHER by both name methods.
	 */
	public static final int LGR_SF = 0x2;
	public static final int LGR_DETECTIVE = 0x4;
	public static final int LGR_PROSE = 0x8;
	public static final int LGR_LOVE = 0x10;
	public static final int LGR_ADVENTURE = 0x20;
	public static final int LGR_CHILDREN = 0x40;
	public static final int LGR_POETRY = 0x80;
	public static final int LGR_ANTIQUE = 0x100;
	public static final int LGR_SCIENCE = 0x200;
	public static final int LGR_COMPUTERS = 0x400;
	public static final int LGR_REFERENCE = 0x800;
	public static final int LGR_NONFICTION = 0x1000;
	public static final int LGR_RELIGION = 0x2000;
	public static final int LGR_HUMOR = 0x4000;
	public static final int LGR_HOME = 0x8000;
	public static final int LGR_MISTIC = 0x10000;
	public static final int LGR_HISTORY = 0x20000;
	/**
	 * LGR_OTHER is what getSympleGanre returns for an unknown code; neither name method has a
	 * branch for it, so its name appears only when no other listed bit is set.
	 */
	public static final int LGR_OTHER = 0x40000;

	/**
	 * One scratch buffer is reused by every getSympleGanre call and cleared at the start of each;
	 * getAllGanre declares its own local buffer with the same name and never touches this one.
	 */
	private static StringBuilder sb = new StringBuilder();

	/**
	 * Keys are lower-case codes with no whitespace, which is the form getSympleGanre builds before
	 * its lookup; values are OR-combined category bits. The map is public and mutable, so entries
	 * put elsewhere also take part in lookups.
	 */
	public static HashMap<String, Integer> listGenres = new HashMap<String, Integer>();

	static {
        // Filled once when the class is loaded. Several codes are put more than once, and
        // HashMap.put replaces the earlier value, so only the last put for a key counts. For
        // example, "adv_geo" first gets LGR_NONFICTION | LGR_ADVENTURE (0x1020) and later just
        // LGR_ADVENTURE (0x20).
        listGenres.put("history_russia", LGR_HISTORY);
        listGenres.put("sf_history_avant", LGR_HISTORY | LGR_ADVENTURE | LGR_SF);
        listGenres.put("literature_adv",LGR_ADVENTURE);
        listGenres.put("literature_history",LGR_HISTORY);
        listGenres.put("adv_history_avant",LGR_HISTORY | LGR_ADVENTURE | LGR_SF);
        listGenres.put("literature_rus_classsic",LGR_PROSE);

        listGenres.put("sf", LGR_SF);
		listGenres.put("sf_fantasy", LGR_SF);
		listGenres.put("sf_action", LGR_SF);
		listGenres.put("sf_horror", LGR_SF);
		// A later put in the love group replaces this with LGR_LOVE | LGR_SF, so lookups of
		// "love_sf" yield 0x12, not 0x2.
		listGenres.put("love_sf", LGR_SF);
		listGenres.put("sf_history", LGR_HISTORY | LGR_SF);
		listGenres.put("sf_social", LGR_SF);
		listGenres.put("sf_space", LGR_SF);
		// A later put replaces this with LGR_HUMOR | LGR_SF (0x4002).
		listGenres.put("sf_humor", LGR_SF);
		listGenres.put("child_sf", LGR_SF | LGR_CHILDREN);
		listGenres.put("popadanec", LGR_SF);
		listGenres.put("sf_mystic", LGR_MISTIC | LGR_SF);
		listGenres.put("sf_fantasy_city", LGR_SF);
		// "sf_detective" is put again in the detective group with the operands swapped; the OR
		// gives the same 0x6 either way, so the second put changes nothing.
		listGenres.put("sf_detective", LGR_SF | LGR_DETECTIVE);
		listGenres.put("sf_heroic", LGR_SF);
		listGenres.put("sf_postapocalyptic", LGR_SF);
		listGenres.put("sf_cyberpunk", LGR_SF);
		listGenres.put("sf_epic", LGR_SF);
		listGenres.put("sf_etc", LGR_OTHER | LGR_SF);
		listGenres.put("humor_fantasy", LGR_HUMOR | LGR_SF);
		listGenres.put("sf_space_opera", LGR_SF);
		listGenres.put("historical_fantasy", LGR_SF | LGR_HISTORY);
		listGenres.put("fairy_fantasy", LGR_SF);
		listGenres.put("sf_technofantasy", LGR_SF);
		listGenres.put("nsf", LGR_NONFICTION | LGR_SF);
		listGenres.put("sf_irony", LGR_SF);
		listGenres.put("sf_stimpank", LGR_SF);
		listGenres.put("sf_fantasy_irony", LGR_SF);
		listGenres.put("gothic_novel", LGR_SF);
		listGenres.put("prose_contemporary", LGR_PROSE);
		listGenres.put("prose_classic", LGR_PROSE);
		listGenres.put("prose_history", LGR_HISTORY | LGR_PROSE);
		listGenres.put("prose_rus_classic", LGR_PROSE);
		listGenres.put("prose_su_classics", LGR_PROSE);
		listGenres.put("prose", LGR_PROSE);
		listGenres.put("short_story", LGR_PROSE);
		// A later put replaces this with LGR_PROSE | LGR_REFERENCE (0x808).
		listGenres.put("prose_military", LGR_PROSE);
		listGenres.put("prose_counter", LGR_PROSE);
		listGenres.put("roman", LGR_PROSE);
		listGenres.put("essay", LGR_PROSE);
		listGenres.put("great_story", LGR_PROSE);
		listGenres.put("prose_magic", LGR_PROSE | LGR_MISTIC);
		listGenres.put("epistolary_fiction", LGR_PROSE);
		listGenres.put("aphorisms", LGR_PROSE);
		listGenres.put("story", LGR_PROSE);
		listGenres.put("dissident", LGR_PROSE);
		listGenres.put("sagas", LGR_PROSE);
		listGenres.put("prose_sentimental", LGR_PROSE);
		listGenres.put("prose_epic", LGR_PROSE);
		listGenres.put("extravaganza", LGR_PROSE);
		listGenres.put("sci_history", LGR_HISTORY | LGR_SCIENCE);
		listGenres.put("sci_psychology", LGR_SCIENCE);
		listGenres.put("sci_philosophy", LGR_SCIENCE);
		listGenres.put("sci_tech", LGR_SCIENCE);
		listGenres.put("sci_politics", LGR_SCIENCE);
		listGenres.put("sci_philology", LGR_SCIENCE);
		listGenres.put("sci_culture", LGR_SCIENCE);
		listGenres.put("science", LGR_SCIENCE);
		listGenres.put("sci_textbook", LGR_SCIENCE);
		listGenres.put("sci_medicine", LGR_SCIENCE);
		// A later put replaces this with LGR_HISTORY | LGR_REFERENCE (0x20800), so the LGR_SCIENCE
		// bit does not reach lookups of "military_history".
		listGenres.put("military_history", LGR_HISTORY | LGR_SCIENCE);
		listGenres.put("sci_linguistic", LGR_SCIENCE);
		listGenres.put("sci_religion", LGR_SCIENCE);
		listGenres.put("sci_juris", LGR_SCIENCE);
		listGenres.put("sci_biology", LGR_SCIENCE);
		listGenres.put("sci_math", LGR_SCIENCE);
		listGenres.put("sci_pedagogy", LGR_SCIENCE);
		listGenres.put("sci_phys", LGR_SCIENCE);
		listGenres.put("sci_business", LGR_SCIENCE);
		listGenres.put("sci_cosmos", LGR_SCIENCE);
		listGenres.put("sci_geo", LGR_SCIENCE);
		listGenres.put("sci_medicine_alternative", LGR_SCIENCE);
		listGenres.put("sci_economy", LGR_SCIENCE);
		listGenres.put("sci_social_studies", LGR_SCIENCE);
		listGenres.put("psy_sex_and_family", LGR_SCIENCE);
		listGenres.put("foreign_language", LGR_SCIENCE);
		listGenres.put("sci_crib", LGR_SCIENCE);
		listGenres.put("sci_chem", LGR_SCIENCE);
		listGenres.put("psy_theraphy", LGR_SCIENCE);
		listGenres.put("psy_childs", LGR_SCIENCE | LGR_CHILDREN);
		listGenres.put("sci_zoo", LGR_SCIENCE);
		listGenres.put("sci_botany", LGR_SCIENCE);
		listGenres.put("sci_state", LGR_SCIENCE);
		listGenres.put("sci_ecology", LGR_SCIENCE);
		listGenres.put("sci_biochem", LGR_SCIENCE);
		listGenres.put("sci_veterinary", LGR_SCIENCE);
		listGenres.put("sci_physchem", LGR_SCIENCE);
		listGenres.put("sci_biophys", LGR_SCIENCE);
		listGenres.put("sci_orgchem", LGR_SCIENCE);
		listGenres.put("sci_anachem", LGR_SCIENCE);
		listGenres.put("sci_abstract", LGR_SCIENCE);
		listGenres.put("detective", LGR_DETECTIVE);
		listGenres.put("thriller", LGR_DETECTIVE);
		listGenres.put("det_classic", LGR_DETECTIVE);
		listGenres.put("det_action", LGR_DETECTIVE);
		listGenres.put("det_history", LGR_HISTORY | LGR_DETECTIVE);
		listGenres.put("det_police", LGR_DETECTIVE);
		listGenres.put("det_crime", LGR_DETECTIVE);
		listGenres.put("love_detective", LGR_DETECTIVE | LGR_LOVE);
		listGenres.put("det_irony", LGR_DETECTIVE);
		listGenres.put("child_det", LGR_DETECTIVE | LGR_CHILDREN);
		listGenres.put("det_espionage", LGR_DETECTIVE);
		listGenres.put("sf_detective", LGR_DETECTIVE | LGR_SF);
		listGenres.put("det_hard", LGR_DETECTIVE);
		// A later put replaces this with LGR_LOVE | LGR_DETECTIVE (0x14), so "det_cozy" is also
		// counted as love.
		listGenres.put("det_cozy", LGR_DETECTIVE);
		listGenres.put("det_political", LGR_DETECTIVE);
		listGenres.put("det_maniac", LGR_DETECTIVE);
		listGenres.put("thriller_medical", LGR_DETECTIVE);
		listGenres.put("thriller_legal", LGR_DETECTIVE);
		listGenres.put("thriller_techno", LGR_DETECTIVE);
		listGenres.put("nonf_biography", LGR_NONFICTION);
		listGenres.put("nonf_publicism", LGR_NONFICTION);
		listGenres.put("sci_popular", LGR_NONFICTION | LGR_SCIENCE);
		listGenres.put("adv_geo", LGR_NONFICTION | LGR_ADVENTURE);
		listGenres.put("nonf_criticism", LGR_NONFICTION);
		listGenres.put("nonfiction", LGR_NONFICTION);
		listGenres.put("adv_animal", LGR_NONFICTION | LGR_ADVENTURE);
		// A later put replaces this with LGR_REFERENCE alone (0x800), so lookups of
		// "nonf_military" do not carry LGR_NONFICTION.
		listGenres.put("nonf_military", LGR_NONFICTION);
		listGenres.put("love_contemporary", LGR_LOVE);
		listGenres.put("love_short", LGR_LOVE);
		listGenres.put("love_history", LGR_LOVE | LGR_HISTORY);
		listGenres.put("love_sf", LGR_LOVE | LGR_SF);
		listGenres.put("love", LGR_LOVE);
		listGenres.put("love_erotica", LGR_LOVE);
		listGenres.put("love_detective", LGR_LOVE | LGR_DETECTIVE);
		listGenres.put("det_cozy", LGR_LOVE | LGR_DETECTIVE);
		listGenres.put("love_hard", LGR_LOVE);
		listGenres.put("periodic", LGR_OTHER);
		listGenres.put("fanfiction", LGR_OTHER | LGR_SF);
		listGenres.put("music", LGR_OTHER);
		listGenres.put("unfinished", LGR_OTHER);
		listGenres.put("cine", LGR_OTHER);
		listGenres.put("visual_arts", LGR_OTHER);
		listGenres.put("theatre", LGR_OTHER);
		listGenres.put("notes", LGR_OTHER);
		listGenres.put("other", LGR_OTHER);
		listGenres.put("child_prose", LGR_CHILDREN | LGR_PROSE);
		listGenres.put("child_tale", LGR_CHILDREN);
		listGenres.put("children", LGR_CHILDREN);
		listGenres.put("child_sf", LGR_CHILDREN | LGR_SF);
		listGenres.put("child_education", LGR_CHILDREN | LGR_SCIENCE);
		listGenres.put("child_det", LGR_CHILDREN | LGR_DETECTIVE);
		listGenres.put("child_adv", LGR_CHILDREN | LGR_ADVENTURE);
		// A later put in the poetry group replaces this with LGR_CHILDREN | LGR_POETRY (0xC0).
		listGenres.put("child_verse", LGR_CHILDREN);
		listGenres.put("ya", LGR_CHILDREN);
		listGenres.put("prose_game", LGR_CHILDREN | LGR_PROSE);
		// A later put replaces this with LGR_CHILDREN | LGR_PROSE (0x48).
		listGenres.put("child_folklore", LGR_CHILDREN);
		listGenres.put("home_health", LGR_HOME);
		listGenres.put("home_sex", LGR_HOME);
		listGenres.put("home_crafts", LGR_HOME);
		listGenres.put("home_cooking", LGR_HOME);
		listGenres.put("home_diy", LGR_HOME);
		listGenres.put("home_sport", LGR_HOME);
		listGenres.put("home", LGR_HOME);
		listGenres.put("home_pets", LGR_HOME);
		listGenres.put("home_garden", LGR_HOME);
		listGenres.put("home_entertain", LGR_HOME);
		listGenres.put("home_collecting", LGR_HOME);
		listGenres.put("religion_esoterics", LGR_MISTIC | LGR_RELIGION);
		listGenres.put("religion_self", LGR_RELIGION);
		listGenres.put("religion_rel", LGR_RELIGION);
		listGenres.put("religion_christianity", LGR_RELIGION);
		listGenres.put("religion_orthodoxy", LGR_RELIGION);
		listGenres.put("religion_budda", LGR_RELIGION);
		listGenres.put("religion_hinduism", LGR_RELIGION);
		listGenres.put("religion_judaism", LGR_RELIGION);
		listGenres.put("astrology", LGR_RELIGION);
		listGenres.put("religion_protestantism", LGR_RELIGION);
		listGenres.put("religion_paganism", LGR_RELIGION);
		listGenres.put("religion_islam", LGR_RELIGION);
		// This is the only value in the table that pairs LGR_OTHER with another bit. getAllGanre
		// prints just the religion name for it (0x42000), because LGR_OTHER has no branch of its
		// own there.
		listGenres.put("religion", LGR_RELIGION | LGR_OTHER);
		listGenres.put("religion_catholicism", LGR_RELIGION);
		listGenres.put("palmistry", LGR_MISTIC | LGR_RELIGION);
		listGenres.put("adventure", LGR_ADVENTURE);
		// This second put for "adv_geo" drops the LGR_NONFICTION bit set earlier; the put for
		// "adv_animal" a few entries below does the same.
		listGenres.put("adv_geo", LGR_ADVENTURE);
		listGenres.put("adv_history", LGR_ADVENTURE | LGR_HISTORY);
		listGenres.put("child_adv", LGR_ADVENTURE | LGR_CHILDREN);
		listGenres.put("adv_animal", LGR_ADVENTURE);
		listGenres.put("adv_maritime", LGR_ADVENTURE);
		listGenres.put("adv_western", LGR_ADVENTURE);
		listGenres.put("adv_indian", LGR_ADVENTURE);
		listGenres.put("humor_prose", LGR_HUMOR | LGR_PROSE);
		listGenres.put("sf_humor", LGR_HUMOR | LGR_SF);
		listGenres.put("humor", LGR_HUMOR);
		listGenres.put("humor_satire", LGR_HUMOR);
		// A later put replaces this with LGR_HUMOR | LGR_PROSE (0x4008).
		listGenres.put("comedy", LGR_HUMOR);
		listGenres.put("humor_anecdote", LGR_HUMOR);
		// A later put in the poetry group replaces this with LGR_POETRY alone (0x80), so
		// "humor_verse" loses its LGR_HUMOR bit.
		listGenres.put("humor_verse", LGR_HUMOR);
		listGenres.put("prose_military", LGR_PROSE | LGR_REFERENCE);
		listGenres.put("military_weapon", LGR_SCIENCE | LGR_REFERENCE);
		listGenres.put("military_history", LGR_HISTORY | LGR_REFERENCE);
		listGenres.put("nonf_military", LGR_REFERENCE);
		listGenres.put("military_special", LGR_REFERENCE);
		listGenres.put("military_arts", LGR_REFERENCE);
		listGenres.put("military", LGR_REFERENCE);
		listGenres.put("ref_ref", LGR_REFERENCE);
		listGenres.put("ref_guide", LGR_REFERENCE);
		listGenres.put("ref_encyc", LGR_REFERENCE);
		listGenres.put("design", LGR_REFERENCE);
		listGenres.put("geo_guides", LGR_REFERENCE);
		listGenres.put("reference", LGR_REFERENCE);
		listGenres.put("ref_dict", LGR_REFERENCE);
		listGenres.put("poetry", LGR_POETRY);
		listGenres.put("child_verse", LGR_CHILDREN | LGR_POETRY);
		listGenres.put("lyrics", LGR_POETRY);
		listGenres.put("in_verse", LGR_POETRY);
		listGenres.put("humor_verse", LGR_POETRY);
		listGenres.put("epic_poetry", LGR_POETRY);
		listGenres.put("song_poetry", LGR_POETRY);
		listGenres.put("fable", LGR_POETRY);
		listGenres.put("experimental_poetry", LGR_POETRY);
		listGenres.put("palindromes", LGR_POETRY);
		listGenres.put("vers_libre", LGR_POETRY);
		listGenres.put("visual_poetry", LGR_POETRY);
		// "sci_tech" already holds this same value from the science group, so this put changes
		// nothing.
		listGenres.put("sci_tech", LGR_SCIENCE);
		listGenres.put("sci_transport", LGR_SCIENCE);
		listGenres.put("sci_radio",  LGR_SCIENCE);
		listGenres.put("auto_regulations", LGR_SCIENCE);
		listGenres.put("sci_build", LGR_SCIENCE);
		listGenres.put("architecture_book", LGR_SCIENCE);
		listGenres.put("sci_metal", LGR_SCIENCE);
		listGenres.put("dramaturgy", LGR_POETRY);
		listGenres.put("comedy", LGR_HUMOR | LGR_PROSE);
		listGenres.put("drama", LGR_PROSE);
		listGenres.put("screenplays", LGR_PROSE);
		listGenres.put("tragedy", LGR_PROSE);
		listGenres.put("scenarios", LGR_PROSE);
		listGenres.put("vaudeville", LGR_HUMOR | LGR_PROSE);
		listGenres.put("mystery", LGR_MISTIC | LGR_PROSE);
		listGenres.put("popular_business", LGR_REFERENCE);
		listGenres.put("management", LGR_REFERENCE);
		listGenres.put("marketing", LGR_REFERENCE);
		listGenres.put("economics", LGR_REFERENCE);
		listGenres.put("stock", LGR_REFERENCE);
		listGenres.put("accounting", LGR_REFERENCE);
		listGenres.put("personal_finance", LGR_REFERENCE);
		listGenres.put("small_business", LGR_REFERENCE);
		listGenres.put("job_hunting", LGR_REFERENCE);
		listGenres.put("org_behavior", LGR_REFERENCE);
		listGenres.put("industries", LGR_REFERENCE);
		listGenres.put("banking", LGR_REFERENCE);
		listGenres.put("trade", LGR_REFERENCE);
		listGenres.put("paper_work", LGR_REFERENCE);
		listGenres.put("real_estate", LGR_REFERENCE);
		listGenres.put("global_economy", LGR_REFERENCE);
		listGenres.put("computers", LGR_COMPUTERS);
		listGenres.put("comp_programming", LGR_COMPUTERS);
		listGenres.put("comp_soft", LGR_COMPUTERS);
		listGenres.put("comp_osnet", LGR_COMPUTERS);
		listGenres.put("comp_www",	LGR_COMPUTERS);
		listGenres.put("comp_hard", LGR_COMPUTERS);
		listGenres.put("comp_db", LGR_COMPUTERS);
		listGenres.put("comp_dsp", LGR_COMPUTERS);
		listGenres.put("antique_myths", LGR_ANTIQUE);
		listGenres.put("antique_east", LGR_ANTIQUE);
		listGenres.put("antique_ant", LGR_ANTIQUE);
		listGenres.put("antique_european", LGR_ANTIQUE);
		listGenres.put("antique", LGR_ANTIQUE);
		listGenres.put("antique_russian", LGR_ANTIQUE);

		listGenres.put("folk_tale", LGR_CHILDREN | LGR_PROSE);
		listGenres.put("humor_anecdote", LGR_HUMOR);
		listGenres.put("folklore", LGR_PROSE);
		listGenres.put("child_folklore", LGR_CHILDREN | LGR_PROSE);
		listGenres.put("proverbs", LGR_REFERENCE | LGR_CHILDREN);
		listGenres.put("epic", LGR_PROSE);
		listGenres.put("folk_songs", LGR_POETRY);
		listGenres.put("limerick", LGR_POETRY);
        listGenres.put("riddles", LGR_PROSE);
	}

	/**
	 * Strips every character whose code is at or below the space (spaces, tabs, line breaks and
	 * other control characters), lower-cases the rest with Character.toLowerCase, and looks the
	 * result up in listGenres. For " SF_Fantasy\n" the key becomes "sf_fantasy" and the result is
	 * LGR_SF (0x2). "Sci Tech" collapses to "scitech", which has no entry, so LGR_OTHER (0x40000)
	 * is returned. A null argument throws NullPointerException at length().
	 */
	public static final int getSympleGanre(String ganre) {
		// Clears the shared buffer first so characters from the previous call cannot end up in
		// this key.
		sb.setLength(0);

		// Each character is tested on its own, so whitespace inside the code is removed as well as
		// at the ends; the length is read once into l.
		for (int j = 0, l = ganre.length(); j < l; j++) {
			if (ganre.charAt(j) > ' ') sb.append(Character.toLowerCase(ganre.charAt(j)));
		}

		// get returns null on a miss, so the result stays boxed until the check below instead of
		// being unboxed here.
		Integer r = listGenres.get(sb.toString());

		// A miss maps to LGR_OTHER rather than 0, so an unknown code still gives a non-empty mask;
		// a hit is unboxed to its stored bits.
		return r == null ? LGR_OTHER : r;
	}

	/**
	 * Builds a list of localized names, one for each of the seventeen checked category bits
	 * (LGR_SF through LGR_HISTORY) set in the mask, in ascending bit order and separated by ", ".
	 * For example, 0x20002 (LGR_SF | LGR_HISTORY) gives the sf name, ", ", then the history name.
	 * LGR_OTHER has no branch, so 0x40002 gives only the sf name, and 0x40000 alone falls through
	 * to the "other" string.
	 */
	public static String getAllGanre(final int fill_genres_mask) {
		// A local buffer, so this method shares no state with the static one that getSympleGanre
		// uses.
		StringBuilder sb = new StringBuilder();
		sb.setLength(0);

		// A zero mask returns the separate "no genres" string; getGanreName returns the "other"
		// string for the same zero input.
		if (fill_genres_mask == 0) return sb.append(AlApp.main_resource.getString(R.string.filterlibrary_noganres)).toString();

		// A separator is appended only when the buffer already holds a name, so the list has no
		// leading comma and no trailing one.
		if ((fill_genres_mask & LGR_SF) != 0) {if (sb.length() > 0) sb.append(", "); sb.append(AlApp.main_resource.getString(R.string.filterlibrary_sf));}
		if ((fill_genres_mask & LGR_DETECTIVE) != 0) {if (sb.length() > 0) sb.append(", "); sb.append(AlApp.main_resource.getString(R.string.filterlibrary_detective));}
		if ((fill_genres_mask & LGR_PROSE) != 0) {if (sb.length() > 0) sb.append(", "); sb.append(AlApp.main_resource.getString(R.string.filterlibrary_prose));}
		if ((fill_genres_mask & LGR_LOVE) != 0) {if (sb.length() > 0) sb.append(", "); sb.append(AlApp.main_resource.getString(R.string.filterlibrary_love));}
		if ((fill_genres_mask & LGR_ADVENTURE) != 0) {if (sb.length() > 0) sb.append(", "); sb.append(AlApp.main_resource.getString(R.string.filterlibrary_adventure));}
		if ((fill_genres_mask & LGR_CHILDREN) != 0) {if (sb.length() > 0) sb.append(", "); sb.append(AlApp.main_resource.getString(R.string.filterlibrary_children));}
		if ((fill_genres_mask & LGR_POETRY) != 0) {if (sb.length() > 0) sb.append(", "); sb.append(AlApp.main_resource.getString(R.string.filterlibrary_poetry));}
		if ((fill_genres_mask & LGR_ANTIQUE) != 0) {if (sb.length() > 0) sb.append(", "); sb.append(AlApp.main_resource.getString(R.string.filterlibrary_antique));}
		if ((fill_genres_mask & LGR_SCIENCE) != 0) {if (sb.length() > 0) sb.append(", "); sb.append(AlApp.main_resource.getString(R.string.filterlibrary_science));}
		if ((fill_genres_mask & LGR_COMPUTERS) != 0) {if (sb.length() > 0) sb.append(", "); sb.append(AlApp.main_resource.getString(R.string.filterlibrary_computers));}
		if ((fill_genres_mask & LGR_REFERENCE) != 0) {if (sb.length() > 0) sb.append(", "); sb.append(AlApp.main_resource.getString(R.string.filterlibrary_reference));}
		if ((fill_genres_mask & LGR_NONFICTION) != 0) {if (sb.length() > 0) sb.append(", "); sb.append(AlApp.main_resource.getString(R.string.filterlibrary_nonfiction));}
		if ((fill_genres_mask & LGR_RELIGION) != 0) {if (sb.length() > 0) sb.append(", "); sb.append(AlApp.main_resource.getString(R.string.filterlibrary_religion));}
		if ((fill_genres_mask & LGR_HUMOR) != 0) {if (sb.length() > 0) sb.append(", "); sb.append(AlApp.main_resource.getString(R.string.filterlibrary_humor));}
		if ((fill_genres_mask & LGR_HOME) != 0) {if (sb.length() > 0) sb.append(", "); sb.append(AlApp.main_resource.getString(R.string.filterlibrary_home));}
		if ((fill_genres_mask & LGR_MISTIC) != 0) {if (sb.length() > 0) sb.append(", "); sb.append(AlApp.main_resource.getString(R.string.filterlibrary_mistic));}
		if ((fill_genres_mask & LGR_HISTORY) != 0) {if (sb.length() > 0) sb.append(", "); sb.append(AlApp.main_resource.getString(R.string.filterlibrary_history));}
		// The buffer can be empty here only when the mask has bits set but none of the seventeen
		// listed ones, i.e. LGR_OTHER alone or bits outside the constants such as 0x1.
		if ((sb.length() == 0) && (fill_genres_mask != 0)) return AlApp.main_resource.getString(R.string.filterlibrary_other);

		return sb.toString();
	}

	/**
	 * Returns the name of one category only: the lowest set bit among LGR_SF through LGR_HISTORY,
	 * because the checks run in ascending bit order and return at the first match. For LGR_LOVE |
	 * LGR_DETECTIVE (0x14) it returns the detective name. A mask of 0, LGR_OTHER alone, or only
	 * bits outside the constants all give the "other" string.
	 */
	public static String getGanreName(final int genre_mask) {
		// The order of these checks decides the result for multi-category masks; moving a branch
		// would change, for example, which name 0x20002 shows (sf comes before history).
		if ((genre_mask & LGR_SF) != 0) return AlApp.main_resource.getString(R.string.filterlibrary_sf);
		else if ((genre_mask & LGR_DETECTIVE) != 0) return AlApp.main_resource.getString(R.string.filterlibrary_detective);
		else if ((genre_mask & LGR_PROSE) != 0) return AlApp.main_resource.getString(R.string.filterlibrary_prose);
		else if ((genre_mask & LGR_LOVE) != 0) return AlApp.main_resource.getString(R.string.filterlibrary_love);
		else if ((genre_mask & LGR_ADVENTURE) != 0) return AlApp.main_resource.getString(R.string.filterlibrary_adventure);
		else if ((genre_mask & LGR_CHILDREN) != 0) return AlApp.main_resource.getString(R.string.filterlibrary_children);
		else if ((genre_mask & LGR_POETRY) != 0) return AlApp.main_resource.getString(R.string.filterlibrary_poetry);
		else if ((genre_mask & LGR_ANTIQUE) != 0) return AlApp.main_resource.getString(R.string.filterlibrary_antique);
		else if ((genre_mask & LGR_SCIENCE) != 0) return AlApp.main_resource.getString(R.string.filterlibrary_science);
		else if ((genre_mask & LGR_COMPUTERS) != 0) return AlApp.main_resource.getString(R.string.filterlibrary_computers);
		else if ((genre_mask & LGR_REFERENCE) != 0) return AlApp.main_resource.getString(R.string.filterlibrary_reference);
		else if ((genre_mask & LGR_NONFICTION) != 0) return AlApp.main_resource.getString(R.string.filterlibrary_nonfiction);
		else if ((genre_mask & LGR_RELIGION) != 0) return AlApp.main_resource.getString(R.string.filterlibrary_religion);
		else if ((genre_mask & LGR_HUMOR) != 0) return AlApp.main_resource.getString(R.string.filterlibrary_humor);
		else if ((genre_mask & LGR_HOME) != 0) return AlApp.main_resource.getString(R.string.filterlibrary_home);
		else if ((genre_mask & LGR_MISTIC) != 0) return AlApp.main_resource.getString(R.string.filterlibrary_mistic);
		else if ((genre_mask & LGR_HISTORY) != 0) return AlApp.main_resource.getString(R.string.filterlibrary_history);
		else return AlApp.main_resource.getString(R.string.filterlibrary_other);
	}

}
