/*
 * Builds area tasks. Each method returns a Task bound to the shared dispatcher with a label. Its
 * execute body looks up AreaService through servicesFactory, makes one service call with the
 * captured arguments, posts a bus event carrying the task's tag, and returns the service result.
 * The event is posted before execute returns, and most events also carry the task's extras.
 */
package nl.miribex.mpos.action;

import android.annotation.SuppressLint;

import com.zalteto.epos.services.AreaService;
import com.zalteto.epos.services.data.AreaData;
import com.zalteto.epos.services.data.AreaItem;
import com.zalteto.epos.services.data.OrderSummaryData;

import java.util.List;
import java.util.UUID;

import nl.miribex.mpos.eventbus.ActionEvent;
import nl.miribex.mpos.eventbus.AreaDataReceivedEvent;
import nl.miribex.mpos.eventbus.AreaExtraInfoReceivedEvent;
import nl.miribex.mpos.eventbus.AreaResultListEvent;
import nl.miribex.mpos.eventbus.FindAreaEvent;
import nl.miribex.mpos.ui.area.map.AreaMapData;
import nl.miribex.mpos.utils.SystemUtils;

@SuppressLint("StaticFieldLeak")
public class AreaAction extends BaseAction {

	/**
	 * Posts the item the service returns for areaToFindId under rootAreaId in a FindAreaEvent,
	 * with the tag and extras.
	 */
	public Task<AreaItem> findArea(final UUID areaToFindId, final UUID rootAreaId) {
		Task<AreaItem> a = new Task<AreaItem>(taskDispatcher(), "Find area") {
			@Override
			protected AreaItem execute() throws Exception {
				AreaService service = servicesFactory.get(AreaService.class);
				AreaItem item = service.findArea(areaToFindId, rootAreaId);
				postEvent(new FindAreaEvent(getTag(), item, getExtras()));
				return item;
			}
		};

		return a;
	}

	/**
	 * The searched number travels in the AreaResultListEvent alongside the result list.
	 */
	public Task<List<AreaItem>> findAreaByNumber(final String number) {
		Task<List<AreaItem>> a = new Task<List<AreaItem>>(taskDispatcher(), "Find are by number") {
			@Override
			protected List<AreaItem> execute() throws Exception {
				AreaService service = servicesFactory.get(AreaService.class);
				List<AreaItem> items = service.getAreasByFacilityNumber(number);
				postEvent(new AreaResultListEvent(getTag(), items, number, getExtras()));
				return items;
			}
		};

		return a;
	}

	public Task<AreaData> getArea(final UUID areaId, final int mode) {
		Task<AreaData> a = new Task<AreaData>(taskDispatcher(), "Get area") {
			@Override
			protected AreaData execute() throws Exception {
				AreaService service = servicesFactory.get(AreaService.class);
				AreaData data = service.getArea(areaId, mode);

				// when the area has a table map, download its background image if it is not stored yet
				if (data.hasTableMap()) {
					String bgImageName = data.backgroundImage();
					if (bgImageName != null) {
						// The download is skipped when SystemUtils reports the named file as
						// present. It completes before the AreaDataReceivedEvent below is posted.
						if (!SystemUtils.isFileExists(getContext(), bgImageName)) {
							service.downloadResource(bgImageName, 0L);
						}
					}
				}

				// Unlike the other events here, this one carries no extras; the data is wrapped in
				// AreaMapData together with the task's context.
				postEvent(new AreaDataReceivedEvent(new AreaMapData(getContext(), data), getTag()));

				return data;
			}
		};

		return a;
	}

	/**
	 * mode and offset reach the service unchanged, and the result is posted as an
	 * AreaExtraInfoReceivedEvent.
	 */
	public Task<OrderSummaryData> getAreaExtraInfo(final UUID areaId, final int mode, final int offset) {
		Task<OrderSummaryData> a = new Task<OrderSummaryData>(taskDispatcher(), "Get facility extra info") {
			@Override
			protected OrderSummaryData execute() throws Exception {
				AreaService service = servicesFactory.get(AreaService.class);
				OrderSummaryData data = service.getAreaExtraInfo(areaId, mode, offset);
				postEvent(new AreaExtraInfoReceivedEvent(data, getTag(), getExtras()));

				return data;
			}
		};

		return a;
	}

	/**
	 * Marks the area as serviced for the given order. With nothing to return, execute yields null
	 * and posts a bare ActionEvent with only the tag.
	 */
	public Task<Void> setServiced(final UUID areaId, final UUID orderId) {
		Task<Void> a = new Task<Void>(taskDispatcher(), "Set as serviced") {
			@Override
			protected Void execute() throws Exception {
				AreaService service = servicesFactory.get(AreaService.class);
				service.markAreaAsServiced(areaId, orderId);
				postEvent(new ActionEvent(getTag()));
				return null;
			}
		};

		return a;
	}
}
