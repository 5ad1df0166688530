/*
 * Provides the menu, stock, shift, token and sales-channel calls of a point-of-sale backend over
 * HTTP, mostly as "pm" queries that pick a server action with the "a" parameter and are sent
 * through the inherited BaseService helpers. JSON replies are parsed by the injected JSONParser,
 * while menu trees and menu-update lists are streamed with JsonReader inside reader tasks. Menu
 * trees are cached in a small LRU map keyed by menu id, grouping flag and stock editor mode;
 * clearMenuCache and getUpdateMenuIDsList evict from it. Stock and tap capacity live in one
 * CapacityData snapshot that incremental fetches replace.
 */
package com.zalteto.epos.services.futurepos;

import android.util.JsonReader;
import android.util.JsonToken;

import com.zalteto.epos.services.MenuService;
import com.zalteto.epos.services.ServiceLayerException;
import com.zalteto.epos.services.ServicesModel;
import com.zalteto.epos.services.base.BaseService;
import com.zalteto.epos.services.base.JSONObjectTask;
import com.zalteto.epos.services.data.ActiveShift;
import com.zalteto.epos.services.data.CapacityData;
import com.zalteto.epos.services.data.ExtraOptionsItem;
import com.zalteto.epos.services.data.MenuData;
import com.zalteto.epos.services.data.MenuItem;
import com.zalteto.epos.services.data.ProcessedToken;
import com.zalteto.epos.services.data.SalesChannel;
import com.zalteto.epos.services.data.SearchInputMode;
import com.zalteto.epos.services.data.SearchResultItem;
import com.zalteto.epos.services.data.TokenCollection;
import com.zalteto.epos.services.data.tree.TreeNode;
import com.zalteto.epos.services.utils.QueryBuilder;
import com.zalteto.epos.services.utils.ServicesUtils;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.collections4.map.LRUMap;
import org.apache.commons.collections4.map.MultiKeyMap;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FuturePosMenuService extends BaseService implements MenuService {
    /**
     * LRU capacity of the menu cache, so at most four (menu id, grouping flag, stock editor mode)
     * combinations are kept and a fifth evicts the least recently used one.
     */
    private static final int MAX_MENU_CACHE_SIZE = 4;
    private final JSONParser mParser;

    /**
     * Holds the latest merged stock and tap snapshot; it starts as an empty build and is replaced
     * with a new instance on each refresh, never edited in place.
     */
    private CapacityData capacityData;
    /**
     * Created lazily by getMenuTree and set back to null by a full clearMenuCache, so callers must
     * not assume it exists.
     */
    private MultiKeyMap cachedMenuTreeMap;

    public FuturePosMenuService(OkHttpClient httpClient, ServicesModel model, JSONParser parser) {
        super(httpClient, model);
        mParser = parser;
        capacityData = new CapacityData.Builder().build();
    }

    @Override
    public void changeStockItemAmount(UUID menuItemId, int amount, boolean dailyReset, String pincode) throws ServiceLayerException {
        // Action 116 sets the stock amount; the pincode is sent only when it is not blank, so an
        // empty or whitespace-only pin is left out.
        Request request = newQuery("pm").append("a", "116")
                .append("i", ServicesUtils.toId(menuItemId))
                .append("s", amount).append("dsr", dailyReset)
                .appendWhen( StringUtils.isNotBlank(pincode), "idtxt", pincode).build();
        requestVoid(request);
    }

    @Override
    public void clearMenuCache(List<UUID> menuIds) {
        // A list holding exactly the id built from 0 drops the whole cache, while any other list
        // removes every entry whose first key (the menu id) matches; an empty list removes nothing
        // and a null list fails on size().
        if (menuIds.size() == 1 && ServicesUtils.toUuid(0L).equals(menuIds.get(0))) {
            cachedMenuTreeMap = null;
        } else if (cachedMenuTreeMap != null) {
            for (UUID menuId : menuIds) {
                cachedMenuTreeMap.removeAll(menuId);
            }
        }
    }

    @Override
    public void clearStockItemAmount(UUID menuItemId, String pincode) throws ServiceLayerException {
        // Unlike changeStockItemAmount this checks only for null, so an empty pincode is still
        // sent as idtxt.
        Request request = newQuery("pm").append("a", "117")
                .append("i", ServicesUtils.toId(menuItemId))
                .appendWhen(pincode != null, "idtxt", pincode).build();
        requestVoid(request);
    }

    @Override
    public void closeShifts(boolean allShifts, boolean force, List<Long> shiftIds, String pinCode) throws ServiceLayerException {
        // The shift ids are sent as an already percent-encoded array built by encodeLongArray, and
        // the "i" parameter is omitted entirely when the list is null.
        final Request request = newQuery("pm")
                .append("a", "1020").append("as", allShifts).append("f", force)
                .appendWhen(shiftIds != null, "i", encodeLongArray(shiftIds))
                .appendWhen(pinCode != null, "idtxt", pinCode)
                .build();
        requestVoid(request);
    }

    @Override
    public List<SearchResultItem> findMenuItems(String query, SearchInputMode mode, String pincode) throws ServiceLayerException {
        final Request request = newQuery("pm").append("a", "500")
                .append("i", "1129")
                .append("s1", query)
                .append("st", mode.name())
                .appendWhen(pincode != null, "idtxt", pincode)
                .build();
        // The reply is read as one object whose "sr" array holds the search results.
        final JSONObject jsonObject = getJSONObject(request);
        try {
            // A missing "sr" array yields an empty immutable list rather than null; otherwise each
            // element is parsed in order.
            final JSONArray results = jsonObject.optJSONArray("sr");
            if (results != null) {
                final int count = results.length();
                List<SearchResultItem> items = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    final SearchResultItem search = mParser.parseSearchItem(results.getJSONObject(i));
                    items.add(search);
                }
                return items;
            } else
                return Collections.emptyList();
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public List<ActiveShift> getActiveShifts(String pinCode) throws ServiceLayerException {
        final Request request = newQuery("pm")
                .append("a", "1023")
                .appendWhen(pinCode != null, "idtxt", pinCode)
                .build();
        final JSONArray response = getJSONArray(request);
        try {
            return mParser.parseActiveShifts(response);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public MenuData getFrenchMenuTree(UUID catId, UUID itemId) throws ServiceLayerException {
        // Action 16 loads the subtree under catId, adding "pi" only when an item id is given; the
        // reader task is built with grouping off, so loose items are never wrapped in a
        // placeholder category here.
        Request request = newQuery("pm").append("a", 16)
                .append("i", ServicesUtils.toId(catId))
                .appendWhen(itemId != null, "pi", ServicesUtils.toId(itemId))
                .build();
        return performTask(request, new MenuTreeReaderTask(mParser, catId, false));
    }

    @Override
    public MenuData getMenuTree(UUID menuId, boolean groupItems, boolean forceReload, boolean stockEditorMode) throws ServiceLayerException {
        // Recreated here after clearMenuCache has dropped the whole map.
        if (cachedMenuTreeMap == null) {
            cachedMenuTreeMap = MultiKeyMap.multiKeyMap(new LRUMap(MAX_MENU_CACHE_SIZE));
        }
        MenuData menuData;
        if (forceReload) {
            menuData = getMenuTree(menuId, groupItems, stockEditorMode);
            // Only trees with children are cached, so an empty reply is fetched again next time; a
            // forced reload still overwrites the cached entry.
            if (menuData.menu.hasChildren()) {
                cachedMenuTreeMap.put(menuId, groupItems, stockEditorMode, menuData);
            }
        } else {
            // The lookup key includes stockEditorMode even though that mode ignores menuId on the
            // server side, so each mode keeps its own entry.
            if (cachedMenuTreeMap.containsKey(menuId, groupItems, stockEditorMode)) {
                menuData = (MenuData) cachedMenuTreeMap.get(menuId, groupItems, stockEditorMode);
            } else {
                menuData = getMenuTree(menuId, groupItems, stockEditorMode);
                if (menuData.menu.hasChildren()) {
                    cachedMenuTreeMap.put(menuId, groupItems, stockEditorMode, menuData);
                }
            }
        }
        return menuData;
    }

    @Override
    public TreeNode<ExtraOptionsItem> getOptionsTree(UUID menuItemId) throws ServiceLayerException {
        // Action 26 returns the extra-options tree for the item passed as "c".
        QueryBuilder qb = newQuery("pm");
        qb.append("a", "26");
        qb.append("c", ServicesUtils.toId(menuItemId));
        return performTask(qb.build(), new JSONObjectTask<TreeNode<ExtraOptionsItem>>() {

            @Override
            public TreeNode<ExtraOptionsItem> execute(JSONObject json) throws Exception {
                // An empty JSON reply becomes a placeholder root instead of an error.
                if (json.length() == 0) {
                    return dummyExtraOptions();
                }
                return parseMenuExtraOptionsTree(json);
            }

            private TreeNode<ExtraOptionsItem> parseMenuExtraOptionsTree(JSONObject json) throws JSONException {
                // The options sit inside the "m" object; if "m" is missing getJSONObject throws
                // JSONException.
                final JSONObject inner = json.getJSONObject("m");
                if (inner.has("options")) {
                    // The root takes its id, title and min/max from "m" itself; absent numbers
                    // default to 0 through the opt getters.
                    final TreeNode<ExtraOptionsItem> rootNode = new TreeNode<ExtraOptionsItem>((ExtraOptionsItem) new ExtraOptionsItem.Builder()
                            .id(ServicesUtils.toUuid(inner.optLong("item")))
                            .title(inner.optString("title"))
                            .attribute(MenuItem.Attribute.ROOT, true)
                            .min(inner.optInt("min"))
                            .max(inner.optInt("max"))
                            .build());
                    parseMenuExtraOptionsLevel(rootNode, inner.getJSONArray("options"));
                    return rootNode;
                } else {
                    return dummyExtraOptions();
                }
            }

            private void parseMenuExtraOptionsLevel(TreeNode<ExtraOptionsItem> parentNode, JSONArray options) throws JSONException {
                // Recursive walk: an entry with its own "options" array becomes a MENU group node
                // whose entries are parsed beneath it, any other entry becomes an ITEM leaf; "o"
                // links either kind to another item.
                for (int i = 0; i < options.length(); i++) {
                    final JSONObject item = options.getJSONObject(i);
                    if (item.has("options")) {
                        final ExtraOptionsItem.Builder builder = (ExtraOptionsItem.Builder) new ExtraOptionsItem.Builder()
                                .id(ServicesUtils.toUuid(item.optLong("item")))
                                .title(item.optString("title"))
                                .attribute(MenuItem.Attribute.MENU, true)
                                .min(item.optInt("min"))
                                .max(item.optInt("max"));
                        if (item.has("o")) {
                            builder.linkedItem(ServicesUtils.toUuid(item.optLong("o")));
                        }
                        final TreeNode<ExtraOptionsItem> menuGroupNode = parentNode.addChild(builder.build());
                        parseMenuExtraOptionsLevel(menuGroupNode, item.getJSONArray("options"));
                    } else {
                        final ExtraOptionsItem.Builder builder = (ExtraOptionsItem.Builder) new ExtraOptionsItem.Builder()
                                .id(ServicesUtils.toUuid(item.optLong("item")))
                                .title(item.optString("title"))
                                .attribute(MenuItem.Attribute.ITEM, true)
                                .min(item.optInt("min"))
                                .max(item.optInt("max"));
                        if (item.has("o")) {
                            builder.linkedItem(ServicesUtils.toUuid(item.optLong("o")));
                        }
                        parentNode.addChild(builder.build());
                    }
                }
            }

            // Placeholder root with an empty title and a fresh random id, used when there are no
            // options.
            private TreeNode<ExtraOptionsItem> dummyExtraOptions() {
                return new TreeNode<ExtraOptionsItem>((ExtraOptionsItem) new ExtraOptionsItem.Builder()
                        .id(UUID.randomUUID()).title("").attribute(MenuItem.Attribute.ROOT, true).build());
            }
        });
    }

    @Override
    public CapacityData getProductCapacity(int cacheMode, int flags) throws ServiceLayerException {
        // flags is a bitmask where bit 1 refreshes stock and bit 2 refreshes taps, e.g. 3
        // refreshes both and 0 returns the current snapshot without any request; the helpers
        // update the field, so their return values are not needed.
        if ((flags & 1) != 0) {
            getStockData(cacheMode);
        }
        if ((flags & 2) != 0) {
            getSmartTapData(cacheMode);
        }
        return capacityData;
    }

    @Override
    public List<UUID> getUpdateMenuIDsList(UUID transactionId) throws ServiceLayerException {
        // Action 9000 asks which menus changed for this operation; the returned ids are evicted
        // from the cache before the list is handed back, and a null result skips the eviction.
        QueryBuilder qb = newQuery("pm").append("a", "9000")
                .append("operation_id", ServicesUtils.toId(transactionId))
                .append("action", "MENU_UPDATE");
        final List<UUID> menuIds = performTask(qb.build(), new UpdatedMenuDataReaderTask());
        if (menuIds != null) {
            clearMenuCache(menuIds);
        }
        return menuIds;
    }

    @Override
    public void printStockData(String pincode) throws ServiceLayerException {
        // Uses the "pr" query prefix rather than "pm", with action 1940.
        Request request = newQuery("pr").append("a", "1940")
                .appendWhen(StringUtils.isNotBlank(pincode), "idtxt", pincode).build();
        requestVoid(request);
    }

    private MenuData getMenuTree(UUID menuId, boolean groupItems, boolean stockEditorMode) throws ServiceLayerException {
        // In stock editor mode action 15 is sent without a menu id, yet menuId still becomes the
        // root node id and part of the cache key; otherwise action 12 loads that menu.
        final QueryBuilder qb = newQuery("pm");
        if (stockEditorMode) {
            qb.append("a", "15");
        } else {
            qb.append("i", ServicesUtils.toId(menuId));
            qb.append("a", "12");
        }
        return performTask(qb.build(), new MenuTreeReaderTask(mParser, menuId, groupItems));
    }

    private CapacityData getSmartTapData(int mode) throws ServiceLayerException {
        long lastUpdateTimestamp = capacityData.getLastSmartTapUpdateTimestamp();
        // Mode 1 reuses the snapshot once any tap fetch has set a non-zero timestamp, and other
        // modes always fetch; mode 3 sends d=0 to request everything, the rest send the last
        // timestamp. E.g. timestamp 500: mode 2 sends d=500, mode 3 sends d=0, mode 1 sends
        // nothing.
        if (lastUpdateTimestamp == 0 || mode != 1) {
            final Request request = newQuery("pm").append("a", "14")
                    .append("d", mode != 3 ? lastUpdateTimestamp : 0L)
                    .build();
            final JSONObject json = getJSONObject(request);
            try {
                final CapacityData newData = mParser.parseTapData(json);
                // The parsed taps are merged into a copy of the current snapshot, so stock data
                // already held is kept.
                capacityData = capacityData.newBuilder().updateTaps(newData).build();
            } catch (JSONException e) {
                throw new ServiceLayerException(request, e);
            }
        }
        return capacityData;
    }

    private CapacityData getStockData(int cacheMode) throws ServiceLayerException {
        // Same cache rules as getSmartTapData, applied to the stock timestamp with action 13 and
        // "i" fixed to 0.
        long lastUpdateTimestamp = capacityData.getLastStockUpdateTimestamp();
        if (lastUpdateTimestamp == 0 || cacheMode != 1) {
            final Request request = newQuery("pm").append("a", "13").append("i", "0")
                    .append("d", cacheMode != 3 ? lastUpdateTimestamp : 0L)
                    .build();
            final JSONObject json = getJSONObject(request);
            try {
                final CapacityData newData = mParser.parseStockData(json);
                // Merges only the stock part into a new snapshot, leaving tap data unchanged.
                capacityData = capacityData.newBuilder().updateStock(newData).build();
            } catch (JSONException e) {
                throw new ServiceLayerException(request, e);
            }
        }
        return capacityData;
    }

    /**
     * Builds a percent-encoded JSON array of objects, one per id: [5, 7] gives
     * "%5B%7B%22i%22:5%7D,%7B%22i%22:7%7D%5D", i.e. [{"i":5},{"i":7}]; null or empty gives the
     * empty array "%5B%5D".
     */
    private static String encodeLongArray(List<Long> shiftIds) {
        if (shiftIds != null && shiftIds.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (Long id : shiftIds) {
                // The opening bracket goes before the first element and a comma before each later
                // one, so there is never a trailing comma.
                if (sb.length() == 0)
                    sb.append("%5B");
                else
                    sb.append(',');
                sb.append("%7B%22i%22:");
                sb.append(id);
                sb.append("%7D");
            }
            sb.append("%5D");
            return sb.toString();
        } else
            return "%5B%5D";
    }

    @Override
    public List<TokenCollection> interpretRawToken(String token) throws ServiceLayerException {
        // JSONObject.quote escapes quotes and backslashes in the token, so the hand-built body
        // stays valid JSON.
        String bodyS = "{\"rawToken\": " + JSONObject.quote(token) + "}";
        RequestBody body = RequestBody.create(MediaType.get("application/json"), bodyS);
        final Request request = newApiQuery()
                .appendPath("token-collection")
                .appendPath("interpret")
                .addBody("POST", body)
                .build();
        try {
            // Only the body is used; the response headers are ignored.
            ResponseData<JSONArray> responseData = getJSONArrayHeaders(request);
            JSONArray json = responseData.body;
            return mParser.parseTokenCollection(json);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public ProcessedToken processInterpretedToken(String token, String type) throws ServiceLayerException {
        // Both values are escaped with JSONObject.quote before being concatenated into the body.
        String bodyS = "{\"token\": " + JSONObject.quote(token) + ", \"type\": " + JSONObject.quote(type) + "}";
        RequestBody body = RequestBody.create(MediaType.get("application/json"), bodyS);
        final Request request = newApiQuery()
                .appendPath("token-collection")
                .appendPath("process-token")
                .addBody("POST", body)
                .build();
        try {
            ResponseData<JSONObject> responseData = getJSONObjectHeaders(request);
            JSONObject json = responseData.body;
            return mParser.parseProcessedToken(json);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public List<SalesChannel> getSalesChannels(String pin) throws ServiceLayerException {
        // Unlike the "pm" queries, the PIN is passed through the API builder's setPIN rather than
        // an idtxt parameter.
        final Request request = newApiQuery()
                .setPIN(pin)
                .appendPath("sales-channel")
                .build();
        try {
            ResponseData<JSONArray> responseData = getJSONArrayHeaders(request);
            JSONArray json = responseData.body;
            return mParser.parseSalesChannel(json);
        } catch (JSONException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    @Override
    public boolean updateSalesChannel(String id, SalesChannel.Status status, String pin) throws ServiceLayerException {
        // getJsonValue is inserted without quoting, so it must already be a valid JSON literal.
        String bodyS = "{\"status\":" + status.getJsonValue() + "}";
        RequestBody body = RequestBody.create(MediaType.get("application/json"), bodyS);
        final Request request = newApiQuery()
                .setPIN(pin)
                .appendPath("sales-channel")
                .appendPath(id)
                .addBody("PATCH", body)
                .build();
        try {
            // A non-2xx status is reported as false rather than thrown; only an IOException
            // becomes a ServiceLayerException.
            Response response = requestData(request);
            return response.isSuccessful();
        } catch (IOException e) {
            throw new ServiceLayerException(request, e);
        }
    }

    /**
     * Streams a reply shaped like {"data":{"dataJson":[ids]}} into UUIDs, skipping every other
     * name at both levels.
     */
    private static class UpdatedMenuDataReaderTask extends FuturePosReaderTask<List<UUID>> {
        @Override
        public List<UUID> execute(Reader input) throws Exception {
            List<UUID> result = new ArrayList<>();

            final JsonReader reader = new JsonReader(input);
            try {
                reader.beginObject();
                while (reader.hasNext()) {
                    // defaultString turns a null name into "", which falls to the default branch
                    // and is skipped.
                    switch (StringUtils.defaultString(reader.nextName())) {
                        case "data":
                            reader.beginObject();
                            while (reader.hasNext()) {
                                switch (reader.nextName()) {
                                    case "dataJson":
                                        // The break inside the if leaves the switch after reading
                                        // the array; a null dataJson falls through to skipValue
                                        // and adds nothing.
                                        if (reader.peek() != JsonToken.NULL) {
                                            result.addAll(readIdsDataArray(reader));
                                            break;
                                        }
                                        reader.skipValue();
                                        break;
                                    default:
                                        reader.skipValue();
                                }
                            }
                            reader.endObject();
                            break;
                        default:
                            reader.skipValue();
                    }
                }
                reader.endObject();
            } catch (Throwable e) {
                // close quietly so the original failure is the one reported
                try {
                    reader.close();
                } catch (Throwable ignored) {
                }
                throw e;
            }
            // Closing here covers the success path; the catch block above handles the failure
            // path.
            reader.close();
            return result;
        }

        private List<UUID> readIdsDataArray(JsonReader reader) throws IOException {
            List<UUID> result = new ArrayList<>();
            reader.beginArray();
            while (reader.hasNext()) {
                // Each array element must be a number; every long is turned into a UUID through
                // toUuid.
                result.add(ServicesUtils.toUuid(reader.nextLong()));
            }
            reader.endArray();
            return result;
        }
    }

    /**
     * Streams a menu tree reply into TreeNodes under a synthetic root whose id is the requested
     * menu id; the flag decides whether loose items next to subcategories are moved into a
     * placeholder category.
     */
    private static class MenuTreeReaderTask extends FuturePosReaderTask<MenuData> {
        private final JSONParser parser;
        private final UUID rootMenuId;
        private final boolean groupNonCategorizedItems;

        MenuTreeReaderTask(JSONParser parser, UUID rootMenuId, boolean groupNonCategorizedItems) {
            this.parser = parser;
            this.rootMenuId = rootMenuId;
            this.groupNonCategorizedItems = groupNonCategorizedItems;
        }

        @Override
        public MenuData execute(Reader input) throws Exception {
            final TreeNode<MenuItem> rootNode;
            rootNode = new TreeNode<>(new MenuItem.Builder().title("Root").id(rootMenuId)
                    .attribute(MenuItem.Attribute.ROOT, true).build());
            final JsonReader reader = new JsonReader(input);
            try {
                reader.beginObject();
                while (reader.hasNext()) {
                    String name = reader.nextName();
                    // The expected shape is {"m":{"m":{top item}}}; a top-level "e" goes to the
                    // inherited handleErrorMessage, and other names are skipped.
                    if ("m".equals(name)) {
                        readInnerMenuObject(reader, rootNode);
                    } else if ("e".equals(name)) {
                        // some error string
                        handleErrorMessage(reader);
                    } else
                        reader.skipValue();
                }
                reader.endObject();
            } finally {
                // The reader is closed whether parsing succeeds or throws.
                reader.close();
            }
            // The timestamp is the local time of parsing, not a value from the reply.
            return new MenuData.Builder().lastUpdateTimestamp(System.currentTimeMillis()).menu(rootNode).build();
        }

        /**
         * Placeholder category with a random id and the title "...", used to hold items that sit
         * beside real subcategories.
         */
        private MenuItem createFakeMenuCategory() {
            return new MenuItem.Builder()
                    .id(UUID.randomUUID())
                    .title("...")
                    .attribute(MenuItem.Attribute.MENU, true)
                    .color(0xFFFFFFFF)
                    .build();
        }

        /**
         * The inner "m" entry is read with rootNode as its owner, so its children attach straight
         * under the synthetic root and the MenuItem it returns is discarded; the root keeps its
         * "Root" data.
         */
        private void readInnerMenuObject(JsonReader reader, TreeNode<MenuItem> rootNode) throws IOException {
            // read "m" object
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if ("m".equals(name)) {
                    readMenuItem(reader, rootNode);
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
        }

        /**
         * Recursively builds one item from its fields, which may come in any order, and attaches
         * its accepted children to ownerNode; the caller decides where the returned item itself
         * goes.
         */
        private MenuItem readMenuItem(JsonReader reader, TreeNode<MenuItem> ownerNode) throws IOException {
            final MenuItem.Builder builder = new MenuItem.Builder();
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name == null) name = "";
                switch (name) {
                    case "i":
                        builder.id(ServicesUtils.toUuid(reader.nextLong()));
                        break;
                    case "s":
                        // "s" is an integer whose bits readMenuAttributes turns into the item's
                        // attributes, which later decide whether it counts as an ITEM.
                        builder.attributes(readMenuAttributes(reader.nextInt()));
                        break;
                    case "clr":
                        builder.color(reader.nextInt());
                        break;
                    case "dstxt":
                        // A blank short title is stored as null rather than as an empty string.
                        builder.shortTitle(StringUtils.defaultIfBlank(reader.nextString(), null));
                        break;
                    case "t":
                        builder.title(reader.nextString());
                        break;
                    case "tp":
                        // "tp" arrives as a string and is converted by the parser's stringToMoney.
                        builder.price(parser.stringToMoney(reader.nextString()));
                        break;
                    case "upt":
                        builder.unitPrompt(reader.nextString());
                        break;
                    case "c":
                        // A null "c" is skipped, and the loop moves on to the next name.
                        if (reader.peek() != JsonToken.NULL) {
                            // collection to temporary keep items, until it sure they need to be grouped
                            List<TreeNode<MenuItem>> tempItemsHolder = null;
                            reader.beginArray();
                            while (reader.hasNext()) {
                                // The node is created before its data because the recursive read
                                // attaches grandchildren to it first; the data is set once the
                                // child item is built.
                                final TreeNode<MenuItem> childNode = new TreeNode<>(null);
                                final MenuItem menuItem = readMenuItem(reader, childNode);
                                childNode.setData(menuItem);
                                // Items are held back until the whole array is read; non-items are
                                // kept only when they ended up with children, so empty categories
                                // are dropped.
                                if (menuItem.hasAttribute(MenuItem.Attribute.ITEM)) {
                                    if (tempItemsHolder == null) {
                                        tempItemsHolder = new ArrayList<>();
                                    }
                                    tempItemsHolder.add(childNode);
                                } else if (childNode.hasChildren()) {
                                    ownerNode.addChildNode(childNode);
                                }
                            }
                            reader.endArray();
                            if (tempItemsHolder != null) {
                                // group items in fake menu category in case, that there are already subcategories found
                                if (ownerNode.hasChildren() && groupNonCategorizedItems) {
                                    final TreeNode<MenuItem> menuNode = new TreeNode<>(createFakeMenuCategory());
                                    // add fake category node
                                    ownerNode.addChildNode(menuNode);
                                    for (TreeNode<MenuItem> itemNode : tempItemsHolder) {
                                        menuNode.addChildNode(itemNode);
                                    }
                                } else {
                                    // append menu items as usual
                                    for (TreeNode<MenuItem> itemNode : tempItemsHolder) {
                                        ownerNode.addChildNode(itemNode);
                                    }
                                }
                            }
                        } else {
                            // A null "c" is consumed here so the reader stays positioned on the
                            // next name.
                            reader.skipValue();
                        }
                        break;
                    default:
                        reader.skipValue();
                }
            }
            reader.endObject();
            return builder.build();
        }
    }
}
