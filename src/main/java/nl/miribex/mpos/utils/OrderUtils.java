package nl.miribex.mpos.utils;

import com.zalteto.epos.services.data.ServiceLevel;

import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.ObjectUtils;

public class OrderUtils {

	/**
	 * Find the location of the selected {@link ServiceLevel} UUID
	 *
	 * @param levels          to browse
	 * @param selectedLevelId current selected level UUID
	 * @return position or -1 when not found
	 */
	public static int selectedServiceLevelPosition(final List<ServiceLevel> levels,
												   final UUID selectedLevelId) {
		// A null list or null id gives -1. The first matching level wins.
		if (levels != null && selectedLevelId != null) {
			int pos = 0;

			for (final ServiceLevel level : levels) {
				// ObjectUtils.equals is null-safe, so a level with a null id never matches.
				if (ObjectUtils.equals(level.id(), selectedLevelId)) {
					return pos;
				}

				pos++;
			}
		}

		return -1;
	}
}
