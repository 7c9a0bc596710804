/*
 * Collects the string keys the report display-scheme screens share: entry fields, controls,
 * buttons, confirmation callbacks, page-cache entries and message levels. It also holds one
 * ordered set of column keys. Interface fields are implicitly public static final, so any class
 * can read them directly.
 */
package kd.sit.hcsi.business.scheme.constants;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * @description 报表结构字段定义
 */
public interface RptDisplayConstants {

    /**
     * Several keys come in pairs where the "view" form belongs to the read-only view and the plain
     * form to the editor, for example fieldname and fieldnameview, or col_search and
     * col_search_view.
     */
    String RPT_SCHEME_FIELD_NAME_VIEW = "fieldnameview";

    String RPT_SCHEME_FIELD_NAME = "fieldname";

    String RPT_SCHEME_FIELD_VALUE = "fieldvalue";

    String NODE_NAME = "nodename";

    String RPT_SCHEME_DISPLAY_NAME = "displayname";

    String KEY_DISPLAY_NAME_VIEW = "displaynameview";

    String RPT_SCHEME_SORT = "sort";

    String RPT_SCHEME_FIELD_TYPE = "fieldtype";

    String KEY_SCHEME_DESC = "description";

    String KEY_SET_DEFAULT_SCHEME = "isdefaultscheme";

    String KEY_IS_DEFAULT_VIEW = "isdefaultview";

    String KEY_IS_SHOW_IN_BASE_VIEW = "isshowinbaseview";

    String KEY_IS_SHOW_IN_BASE = "isshowinbase";

    String KEY_SCHM_TREE_VIEW = "schm_tree_view";

    String KEY_TREESEARCH = "treesearchap";

    String KEY_COL_SEARCH = "col_search";

    String KEY_COL_SEARCH_VIEW = "col_search_view";

    String ADVCON_TOOLBAR_AP = "advcontoolbarap";

    String BTN_DELETE_SCM = "btn_delete_scm";

    String BTN_CANCEL = "btn_cancel";

    String BTN_CLOSE = "btn_close";

    String BTN_SAVE = "btn_save";

    String BTN_ADDCOLUMN = "btn_addcolumn";

    String BTN_ADD_SCM = "btn_add_scm";

    String DONOTHING_MAKE_SURE = "donothing_make_sure";

    String VIEW_FLEX_PANEL_AP = "view_flex_panel_ap";

    String EDIT_FLEX_PANEL_AP = "edit_flex_panel_ap";

    String ENTRY_ENTITY_VIEW = "entryentityview";

    String BTN_REMOVECOLUMN = "btn_removecolumn";

    /**
     * Each callback id's value equals its constant name, so a callback can be matched either by
     * the constant or by the literal string.
     */
    String CALLBACK_DELETE = "CALLBACK_DELETE";

    String CALLBACK_CHECK_DATA_CHANGE_TREE = "CALLBACK_CHECK_DATA_CHANGE_TREE";

    String CALLBACK_CHECK_DATA_CHANGE_CLOSE = "CALLBACK_CHECK_DATA_CHANGE_CLOSE";

    String CALLBACK_CHECK_DATA_CHANGE_ADD = "CALLBACK_CHECK_DATA_CHANGE_ADD";

    String CALLBACK_CHECK_DATA_CHANGE_CANCEL = "CALLBACK_CHECK_DATA_CHANGE_CANCEL";

    String CALLBACK_RESET_DEFAULT_SCHEME = "CALLBACK_RESET_DEFAULT_SCHEME";

    String KEY_SPLIT_CONTAINER_AP = "splitcontainerap";

    String KEY_TREEVIEW = "treeviewap";

    String DO_REMOVECOLUMN = "do_removecolumn";

    String DO_ADDCOLUMN = "do_addcolumn";

    String CACHE_ROOT_NODE = "CACHE_ROOT_NODE";

    /**
     * Unlike its neighbours, this value differs from the constant name ("CACHE_TREE_DATA"), so
     * code reading the cache by literal must use the value.
     */
    String CACHE_TREE = "CACHE_TREE_DATA";

    String CACHE_SELECTED_NODE = "CACHE_SELECTED_NODE";

    String RPT_PARENT_NODE_VALUE = "parentnodevalue";

    /**
     * A LinkedHashSet keeps insertion order, so iteration always yields dclstatus,
     * sinsurfilev.number, empnumberdb, namedb. The final field fixes only the reference: the set
     * itself can still change, and any change is seen by every user.
     */
    Set<String> FIXED_COLUMN_ADDED = new LinkedHashSet<>(Arrays.asList("dclstatus", "sinsurfilev.number", "empnumberdb", "namedb"));

    String EDIT_SCHEME_ICON = "edit_scheme_icon";

    String EDIT_SCHEME_LB = "edit_scheme_lb";

    String VIEW_VERSIONS_ICON = "view_versions_icon";

    String VIEW_VERSIONS_LB = "view_versions_lb";

    String SAVE_ICON = "save_icon";

    String SAVE_LB = "save_lb";

    String CANCEL_ICON = "cancel_icon";

    String CANCEL_LB = "cancel_lb";

    String DONOTHING_EDIT_SCHEME_FOR_LOCK = "donothing_edit_scheme_for_lock";

    String DONOTHING_EDIT_SCHEME = "donothing_edit_scheme";

    /**
     * The two message levels, tips and error.
     */
    String LEVEL_TIPS = "LEVEL_TIPS";

    String LEVEL_ERROR = "LEVEL_ERROR";

}
