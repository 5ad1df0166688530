/*
 * Declares the session-level calls of the service layer: login and logout, ending a shift, listing
 * and resetting drawers, listing and printing reports, server version and update queries, new app
 * version checks and downloads, and permission checks by user code. Because it extends
 * RestService, ServicesFactory.get and obtain can return it. Every method declares
 * ServiceLayerException as its one checked failure.
 */
package com.zalteto.epos.services;

import com.zalteto.epos.services.base.SourceTask;
import com.zalteto.epos.services.data.Drawer;
import com.zalteto.epos.services.data.PrintableReport;
import com.zalteto.epos.services.data.ServerUpdateInfo;
import com.zalteto.epos.services.data.ServerVersionInfo;
import com.zalteto.epos.services.data.Session;
import com.zalteto.epos.services.data.UIOptions;
import com.zalteto.epos.services.data.VersionAndResellerInfo;
import com.zalteto.epos.services.data.WebLink;

import java.util.List;
import java.util.UUID;

public interface LoginService extends RestService {

    /**
     * Returns the Session type that ServicesFactory.updateSessionInfo accepts; passing a null
     * session there instead makes ServicesFactoryDelegate drop its cached factory.
     */
    Session login(String username, String password, UUID buddyId,
                  boolean forceLogin, boolean reloadLanguage) throws ServiceLayerException;

    void logout() throws ServiceLayerException;
 
    List<WebLink> getWebLinks() throws ServiceLayerException;

    String registerPOSTerminal(String url) throws ServiceLayerException;

    void endCurrentShift() throws ServiceLayerException;

    UIOptions getUIOptions() throws ServiceLayerException;

    /**
     * Returns available printable reports.
     */
    List<PrintableReport> printableReports() throws ServiceLayerException;

    /**
     * Executes remote printing of a report.
     */
    void printReport(UUID reportUuid, String printOnServerPrinter) throws ServiceLayerException;

    /**
     * Takes the server URL as an argument, unlike updateServer below.
     */
    ServerVersionInfo getServerVersion(String url) throws ServiceLayerException;

    ServerUpdateInfo updateServer() throws ServiceLayerException;

    List<Drawer> getDrawersList(String deviceId, boolean openOrdersCheck) throws ServiceLayerException;

    void resetAllDrawers() throws ServiceLayerException;

    void disablePrintReport(boolean isDisable) throws ServiceLayerException;

    VersionAndResellerInfo isNewAppVersionAvailable(String currentVersion) throws ServiceLayerException;

    void downloadNewVersion(SourceTask sourceTask) throws ServiceLayerException;

    /**
     * Check selected permission by user code
     */
    Boolean checkPermissionByCode(Session.Permission perm, String userCode) throws ServiceLayerException;
}
