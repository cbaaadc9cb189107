package com.tibco.ep.dtm.administration.engine;

import com.kabira.platform.OutParameter;
import com.kabira.platform.Transaction;
import com.kabira.platform.annotation.Asynchronous;
import com.kabira.platform.annotation.ByReference;
import com.kabira.platform.ktvmadmin.engine.CachedEngineState;
import com.kabira.platform.ktvmadmin.engine.EngineRecord;
import com.kabira.platform.ktvmadmin.engine.State;
import com.kabira.platform.management.ColumnInfo;
import com.kabira.platform.management.Command;
import com.kabira.platform.management.Default;
import com.kabira.platform.management.ManagedEntity;
import com.kabira.platform.management.ManagementTarget;
import com.kabira.platform.management.Parameter;
import com.kabira.platform.management.Target;
import com.kabira.platform.switchadmin.NodeProperties;
import com.tibco.ep.dtm.engine.Engine;
import com.tibco.ep.dtm.management.ColumnType;
import com.tibco.ep.dtm.tunable.EngineAPI;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Management target for application engines. Engines can be started,
 * stopped, displayed and suspended.
 *
 * The <code>TARGET_NAME</code> for this <code>ManagementTarget</code> class is
 * <code>engine</code>.
 *
 * The display command shows the <code>DisplayField</code> columns for an
 * engine; with the optional detailed = true parameter the
 * <code>DetailedDisplayField</code> columns are included as well.
 */
@ManagementTarget(name = EngineTarget.TARGET_NAME, description = "Manage application engines", managedEntities =
{ ManagedEntity.ENGINE })
public class EngineTarget extends Target
{

    /**
     * Create the target
     */
    public EngineTarget()
    {
    }

    /**
     * Types of suspend that can be requested for an engine.
     *
     */
    public enum SuspendType
    {
        /** JVM suspend */
        jvm("JVM"),

        /** Fragment suspend */
        fragment("Fragment"),

        /** Suspend everything */
        all("All");

        /**
         * This is the value stored in the engine record's suspend type and shown in the Suspend
         * Type column, for example "JVM".
         */
        private String m_fieldName;

        private SuspendType(String fieldName)
        {
            m_fieldName = fieldName;
        }

        String fieldName()
        {
            return m_fieldName;
        }
    }

    /** Name of this management target */
    public static final String TARGET_NAME = "engine";

    /** Command name to display engine information */
    public static final String DISPLAY_COMMAND = "display";

    /** Command name to remove engine state records */
    public static final String REMOVE_COMMAND = "remove";

    /** Command name to start an engine */
    public static final String START_COMMAND = "start";

    /** Command name to stop an engine */
    public static final String STOP_COMMAND = "stop";

    /** Name of the parameter to specify an engine name. */
    public static final String NAME_PARAMETER = "name";

    /** Name of the parameter to specify detailed display information. */
    public static final String DETAILED_PARAMETER = "detailed";

    /** Logger instance for the target. */
    private static final Logger m_logger = LoggerFactory.getLogger(EngineTarget.class);

    // Separates the scope from the engine name, as in "application::name".
    private static final String ENGINE_SCOPE_SEPARATOR = "::"; //$NON-NLS-1$

    /** Constants that represent no value. */
    static final String NO_VALUE_AVAILABLE = "Not Available";
    static final String NONE = "None";
    /** Constants that represent no value. */
    static final String DEBUGGER_NOT_ENABLED = "Not Enabled";

    private static final String STOP_ERROR_PREFIX = "Not able to stop engine ";
    private static final String START_ERROR_PREFIX = "Not able to start engine ";
    private static final String SUSPEND_ERROR_PREFIX = "Not able to suspend engine ";
    // Joins a state and its exit status, as in "Stopped:1".
    private static final String STATUS_DELIMITER = ":";

    static final String INVALID_DEBUG_PORT = " is an invalid value for debugport";
    static final String START_SUSPENDED_ENGINE_ERROR = " cannot be started from the Suspended state";

    static final String NODE_NOT_STARTED_ERROR = "Cannot execute this command because the node is not started.";

    @ByReference
    private StringBuilder m_asyncErrorMessages;

    /**
     * Enumeration of all display fields.
     */
    enum DisplayField
    {
        /**
         * Only NAME links its column to the name parameter. The other columns pass a null unique
         * identifier.
         */
        NAME("Name", ColumnType.STRING, NAME_PARAMETER),
        STATE("State", ColumnType.STRING),
        BUILD_TYPE("Build Type", ColumnType.STRING),
        FRAGMENT_TYPE("Fragment Type", ColumnType.STRING),
        FRAGMENT_IDENTIFIER("Fragment Identifier", ColumnType.STRING),
        FRAGMENT_VERSION("Fragment Version", ColumnType.STRING),
        TARGET("Target", ColumnType.STRING),
        TARGET_PARAMETERS("Target Parameters", ColumnType.STRING),
        EVENTFLOW_FRAGMENT_CLIENT_URI("EventFlow Fragment Client URI", ColumnType.STRING),
        LIVEVIEW_FRAGMENT_CLIENT_URI("LiveView Fragment Client URI", ColumnType.STRING),
        LIVEVIEW_FRAGMENT_CLIENT_SECURE_URI("LiveView Fragment Secure Client URI", ColumnType.STRING),
        ENGINE_DATA_AREA("Engine Data Area", ColumnType.STRING),
        JMX_STATE("JMX State", ColumnType.STRING),
        JMX_SERVICE_ADDRESS("JMX Service Address", ColumnType.STRING),
        JMX_SERVICE_URL("JMX Service URL", ColumnType.STRING),
        INSTALL_TIMESTAMP("Install Timestamp", ColumnType.TIMESTAMP),
        START_TIMESTAMP("Start Timestamp", ColumnType.TIMESTAMP),
        STOP_TIMESTAMP("Stop Timestamp", ColumnType.TIMESTAMP),
        EXIT_STATUS("Exit Status", ColumnType.INT),
        SHUTDOWN_TIMEOUT_SECONDS("Shutdown Timeout Seconds", ColumnType.INT),
        JAVA_HOME("Java Home", ColumnType.STRING),
        DEBUGGER_PORT("Debugger Port", ColumnType.INT),
        SUSPEND_TYPE("Suspend Type", ColumnType.STRING);

        private String m_fieldName;
        private ColumnType m_fieldType;
        private String m_uniqueIdParameter;

        private DisplayField(String fieldName, ColumnType fieldType)
        {
            m_fieldName = fieldName;
            m_fieldType = fieldType;
            m_uniqueIdParameter = null;
        }

        private DisplayField(String fieldName, ColumnType fieldType, String parameterName)
        {
            m_fieldName = fieldName;
            m_fieldType = fieldType;
            m_uniqueIdParameter = parameterName;
        }

        String fieldName()
        {
            return m_fieldName;
        }

        ColumnType fieldType()
        {
            return m_fieldType;
        }

        String uniqueIdParameter()
        {
            return m_uniqueIdParameter;
        }

    }

    /**
     * Enumeration of detailed display fields.
     */
    enum DetailedDisplayField
    {
        JAVA_LIBRARY_PATH("Java Library Path", ColumnType.STRING),
        JVM_OPTIONS("JVM Options", ColumnType.STRING),
        CLASSPATH("Class Path", ColumnType.STRING),
        CACHED_ENGINE_STATE("Cached Engine State", ColumnType.STRING);

        private String m_fieldName;
        private ColumnType m_fieldType;

        private DetailedDisplayField(String fieldName, ColumnType fieldType)
        {
            m_fieldName = fieldName;
            m_fieldType = fieldType;
        }

        String fieldName()
        {
            return m_fieldName;
        }

        ColumnType fieldType()
        {
            return m_fieldType;
        }
    }

    private enum EngineCommand
    {
        START_ONE,
        START_ALL,
        STOP_ONE,
        STOP_ALL,
    }

    // Carries a message that initialize reports through commandFailed.
    static class EngineTargetException extends Exception
    {
        private static final long serialVersionUID = 1L;

        EngineTargetException(String message)
        {
            super(message);
        }
    }

    /**
     * Initializes engine state. With a <code>name</code>, a record is created
     * for that engine. Without a name, all engine records are removed and a
     * record is created for each application engine on the node.
     *
     * @param name
     *            optional engine name
     */
    @Command(description = "Initialize engine state", visible = false)
    public void initialize(
        @Parameter(name = NAME_PARAMETER, description = "Engine name", required = false) String name)
    {
        m_logger.debug("{} initialize name={}", m_logger.getName(), (name == null ? "<null>" : name));
        try
        {
            doInitialize(name);
        }
        catch (EngineTargetException e)
        {
            commandFailed(e.getMessage());
            return;
        }
        commandComplete();
    }

    /**
     * Performs the initialization.
     *
     * @param name
     *            optional engine name
     */
    void doInitialize(String name) throws EngineTargetException
    {
        if (name != null && name.length() != 0)
        {
            String baseEngineName;
            // A name without a scope is used as is, "application::" names lose the prefix, and any
            // other scoped name is rejected. Only application engines get records.
            if (name.contains(ENGINE_SCOPE_SEPARATOR) == false)
            {
                baseEngineName = name;
            }
            else if (name.startsWith("application::"))
            {
                baseEngineName = getApplicationEngineName(name);
            }
            else
            {
                throw new EngineTargetException("Engine " + name + " is not an application engine");
            }
            Engine.createEngineRecord(baseEngineName);
        }
        else
        {
            /**
             * Remove all engine records.
             */
            Engine.removeAllEngines();

            /* Process all engines on this node */
            for (String scopedEngineName : getNodeEngines())
            {
                /* Create the table entries */
                if (scopedEngineName.startsWith("application::"))
                {
                    Engine.createEngineRecord(getApplicationEngineName(scopedEngineName));
                }
            }
        }
    }

    /**
     * For application engines, remove the scope from the name.
     *
     */
    private String getApplicationEngineName(String scopedEngineName)
    {
        assert scopedEngineName.startsWith("application::");
        // For example "application::foo" becomes "foo". The assert only checks the prefix when
        // assertions are enabled.
        return scopedEngineName.substring("application::".length());
    }

    /**
     * Removes the state record of one engine, or of all engines if no name is
     * given.
     *
     * @param name
     *            optional engine name
     */
    @Command(description = "Remove one or all engine state records", visible = false)
    public void remove(
        @Parameter(name = NAME_PARAMETER, description = "Engine name", required = false) String name)
    {
        m_logger.debug("{} remove name={}", m_logger.getName(), (name == null ? "<null>" : name));
        if (name != null && name.length() != 0)
        {
            String engineName = name;
            // Unlike initialize, a name scoped with anything other than "application::" is passed
            // through unchanged.
            if (name.startsWith("application::"))
            {
                engineName = getApplicationEngineName(name);
            }
            Engine.removeEngineRecord(engineName);
        }
        else
        {
            /* Remove the data for all the engines. */
            Engine.removeAllEngines();
        }
        commandComplete();
    }

    /**
     * Displays information about one engine, or about all engines if no name
     * is given.
     *
     * @param name
     *            optional engine name
     * @param detailed
     *            whether to show detailed information
     *
     * @see DisplayField
     * @see DetailedDisplayField
     */
    @Command(description = "Display one or all engines")
    public void display(
        @Parameter(name = NAME_PARAMETER, description = "Engine name", required = false) String name,
        @Parameter(name = DETAILED_PARAMETER, description = "Detailed output", required = false) Boolean detailed)
    {
        m_logger.debug("{} display name={} detailed={}", new Object[]
        { m_logger.getName(), (name == null ? "<null>" : name), (detailed == null ? "<null>" : detailed) });

        // A missing detailed parameter means the default columns only.
        boolean includeDetailedColumns = detailed == null ? false : detailed.booleanValue();

        setColumns(getColumns(includeDetailedColumns));

        if (name != null && name.length() != 0)
        {
            EngineRecord engine = Engine.getEngineRecord(name);
            if (engine == null)
            {
                commandFailed("Engine " + name + " does not exist");
                return;
            }
            addRow(engine, includeDetailedColumns);
        }
        else
        {
            for (EngineRecord engine : Engine.getAllEngineRecords())
            {
                addRow(engine, includeDetailedColumns);
            }
        }
        commandComplete();
    }

    /**
     * Starts the specified engine, or all engines that are not running if no
     * engine name is given. Fails if the node is not started or an engine is
     * suspended. The engines are started, but the command does not wait until
     * they are completely started.
     *
     * @param name
     *            optional engine name
     */
    @Command(description = "Start one or all engines")
    public void start(
        @Parameter(name = NAME_PARAMETER, description = "Engine name", required = false) String name)
    {
        m_logger.debug("{} start name={}", m_logger.getName(), (name == null ? "<null>" : name));

        // Start is refused unless the node reports "running". Stop and suspend do not check this.
        if (nodeStopped())
        {
            commandFailed(NODE_NOT_STARTED_ERROR);
            return;
        }
        String userName = getActivePrincipalName();
        if (name != null && name.length() != 0)
        {
            EngineRecord e = Engine.getEngineRecord(name);
            if (e == null)
            {
                commandFailed("Engine " + name + " does not exist");
                return;
            }
            // A suspended engine cannot be started. Stop clears the suspended state.
            if (e.state == State.Suspended)
            {
                commandFailed(e.name + START_SUSPENDED_ENGINE_ERROR);
                return;
            }
            EngineCommand command = EngineCommand.START_ONE;
            asyncStart(command, name, userName);
        }
        else
        {
            EngineCommand command = EngineCommand.START_ALL;
            for (EngineRecord e : Engine.getAllEngineRecords())
            {
                // One suspended engine fails the whole start-all command.
                if (e.state == State.Suspended)
                {
                    commandFailed(e.name + START_SUSPENDED_ENGINE_ERROR);
                    return;
                }
                /*
                 * asyncStart will do nothing for an engine if the engine is
                 * running.
                 */
                asyncStart(command, e.name, userName);
            }
        }
        asyncComplete();
        // asyncComplete asserts this builder is non-null and addErrorMessage appends to it, so it
        // must be in place before any of the asynchronous start calls queued above runs.
        m_asyncErrorMessages = new StringBuilder();
    }

    /**
     * Stops the specified engine, or all running engines if no engine name is
     * given. Suspended engines are cleared of their suspended state first.
     *
     * The <b>stop</b> command fails if any of the specified engines could not
     * be stopped; the response message names those engines. This command
     * finishes only when all engines specified are completely stopped.
     *
     * @param name
     *            optional engine name
     */
    @Command(description = "Stop one or all engines")
    public void stop(
        @Parameter(name = NAME_PARAMETER, description = "Engine name", required = false) String name)
    {
        m_logger.debug("{} stop name={}", m_logger.getName(), (name == null ? "<null>" : name));

        String userName = getActivePrincipalName();
        if (name != null && name.length() != 0)
        {
            EngineRecord e = Engine.getEngineRecord(name);
            if (e == null)
            {
                commandFailed("Engine " + name + " does not exist");
                return;
            }
            if (e.state == State.Suspended)
            {
                // Clearing the suspended state is queued before the stop of the same engine.
                asyncClearSuspended(e);
            }
            EngineCommand command = EngineCommand.STOP_ONE;
            asyncStop(command, name, userName);
        }
        else
        {
            EngineCommand command = EngineCommand.STOP_ALL;
            for (EngineRecord e : Engine.getAllEngineRecords())
            {
                if (e.state == State.Suspended)
                {
                    asyncClearSuspended(e);
                }
                asyncStop(command, e.name, userName);
            }
        }
        asyncComplete();
        m_asyncErrorMessages = new StringBuilder();
    }

    /**
     * Suspends the specified engine, or all installed or stopped engines if no
     * name is given, and registers it with a debugger on the given port. A
     * debug port of 0 selects a random free port; a non-zero port may only be
     * used when a single engine is suspended.
     *
     * @param name
     *            optional engine name
     * @param debugPort
     *            optional port for binding a debugger
     * @param type
     *            optional value for the type of suspend to perform.
     * @see SuspendType
     */
    @Command(description = "Suspend one or all suspendable engines")
    public void suspend(
        @Parameter(name = NAME_PARAMETER, description = "Engine name", required = false) String name,
        @Parameter(name = "debugport", description = "Debug port, 0 for a random free port", required = false, defaultValue =
        { @Default("0") }) Integer debugPort,
        @Parameter(name = "type", description = "Suspend type", required = false, defaultValue =
        { @Default("jvm") }) SuspendType type)
    {
        m_logger.debug("{} suspend name={} debugport={} type={}", new Object[]
        { m_logger.getName(), (name == null ? "<null>" : name), debugPort, type.name() });

        // Valid ports are 0 to 65535, where 0 asks for a random free port. The value arrives boxed
        // and defaults to 0.
        if (debugPort < 0 || debugPort > 65535)
        {
            commandFailed(debugPort + INVALID_DEBUG_PORT);
            return;
        }
        List<EngineRecord> engines = getEnginesToSuspend(name, type);
        // An empty list means either that the named engine is missing or in the wrong state, or
        // that no engine on the node is Installed or Stopped. The message differs for each case.
        if (engines.size() == 0)
        {
            commandFailed(name != null && name.length() != 0 ? "Engine " + name
                    + " either doesn't exist or isn't in the " + State.Installed.name() + " or "
                    + State.Stopped.name() + " state." : "No suspendable engines found.");
            return;
        }
        // A fixed port can be bound by only one engine, so a non-zero port is allowed only when
        // exactly one engine is selected.
        if (engines.size() > 1 && debugPort != 0)
        {
            commandFailed("The same debug port may not be used for multiple engines");
            return;
        }

        String userName = getActivePrincipalName();
        for (EngineRecord engine : engines)
        {
            asyncSuspend(engine, userName, debugPort, type);
        }
        asyncComplete();
        m_asyncErrorMessages = new StringBuilder();
    }

    /**
     * Gets the engines to suspend: those in the Installed or Stopped state.
     *
     */
    private List<EngineRecord> getEnginesToSuspend(String name, SuspendType type)
    {
        ArrayList<EngineRecord> engines = new ArrayList<EngineRecord>();
        if (name != null && name.length() != 0)
        {
            EngineRecord e = Engine.getEngineRecord(name);
            if (e != null && (e.state == State.Installed || e.state == State.Stopped))
            {
                engines.add(e);
            }
        }
        else
        {
            for (EngineRecord engine : Engine.getAllEngineRecords())
            {
                // In the all-engines case, engines in other states are logged and skipped rather
                // than failing the command.
                if (engine.state != State.Installed && engine.state != State.Stopped)
                {
                    m_logger.warn("{} cannot suspend engine {} in the {} state", new Object[]
                    { m_logger.getName(), engine.name, engine.state });
                    continue;
                }
                engines.add(engine);
            }
        }
        return engines;
    }

    /**
     * Completes an asynchronous start, stop or suspend command. The
     * asynchronous methods append to m_asyncErrorMessages if an error occurs.
     * If it holds at least one error message, the command fails; if empty, it
     * succeeds.
     */
    @Asynchronous
    private void asyncComplete()
    {
        assert m_asyncErrorMessages != null;
        // An empty buffer means every queued start, stop or suspend succeeded. Otherwise all
        // collected messages become the failure text.
        if (m_asyncErrorMessages.length() == 0)
        {
            commandComplete();
        }
        else
        {
            commandFailed(m_asyncErrorMessages.toString());
        }
    }

    /**
     * Runs a start command asynchronously. This allows multiple engines to
     * start at the same time. Errors are recorded with addErrorMessage. This
     * method does not wait for the engine to be completely started.
     *
     */
    @Asynchronous
    private void asyncStart(EngineCommand command, String engineName, String userName)
    {
        assert command == EngineCommand.START_ONE || command == EngineCommand.START_ALL;
        String errorPrefix = START_ERROR_PREFIX;
        m_logger.debug("{} asyncStart command={} enginName={} userName={}", new Object[]
        { m_logger.getName(), command, engineName, userName });

        EngineManagement engineMgmt = new EngineManagement();
        try
        {
            engineMgmt.connect(getAdministrationHostName(), getAdministrationPort());
            engineMgmt.authenticate(userName);
            boolean isRunning = engineMgmt.isRunning(engineName);
            // An engine that is already running is an error only for START_ONE. START_ALL skips it
            // silently, so starting all engines is repeatable.
            if (isRunning == false)
            {
                engineMgmt.start(engineName);
            }
            else if (command == EngineCommand.START_ONE)
            {
                addErrorMessage(errorPrefix + engineName + ": engine is already running");
            }
        }
        catch (EngineManagement.EngineException e)
        {
            addErrorMessage(errorPrefix + engineName + ": " + e.getMessage());
        }
        finally
        {
            // Closing in finally releases the connection whether the start succeeded, failed or
            // was skipped.
            engineMgmt.close();
        }
    }

    /**
     * Runs a stop command asynchronously. This allows multiple engines to stop
     * at the same time. Errors are recorded with addErrorMessage.
     *
     * This method waits until the engine has stopped before returning.
     *
     */
    @Asynchronous
    private void asyncStop(EngineCommand command, String engineName, String userName)
    {
        assert command == EngineCommand.STOP_ONE || command == EngineCommand.STOP_ALL;
        String errorPrefix = STOP_ERROR_PREFIX;
        m_logger.debug("{} asyncStop command={} enginName={} userName={}", new Object[]
        { m_logger.getName(), command, engineName, userName });

        EngineManagement engineMgmt = new EngineManagement();
        try
        {
            engineMgmt.connect(getAdministrationHostName(), getAdministrationPort());
            engineMgmt.authenticate(userName);
            boolean isRunning = engineMgmt.isRunning(engineName);
            if (isRunning)
            {
                engineMgmt.stop(engineName);
                // Waiting here is what makes the stop command finish only once every selected
                // engine has stopped, because asyncComplete is queued after these calls.
                engineMgmt.waitForEngineToStop(engineName);
            }
            else if (command == EngineCommand.STOP_ONE)
            {
                addErrorMessage(errorPrefix + engineName + ": engine is not running");
            }
        }
        catch (EngineManagement.EngineException e)
        {
            addErrorMessage(errorPrefix + engineName + ": " + e.getMessage());
        }
        finally
        {
            engineMgmt.close();
        }
    }

    /**
     * Runs a suspend command asynchronously. This allows multiple engines to
     * suspend at the same time. Errors are recorded with addErrorMessage.
     *
     */
    @Asynchronous
    private void asyncSuspend(EngineRecord engine, String userName, Integer debugPort, SuspendType type)
    {
        String errorPrefix = SUSPEND_ERROR_PREFIX;
        // The record is write-locked before its name is read and before the debugger, state and
        // suspend type fields are updated below.
        Transaction.writeLockObject(engine);
        String engineName = engine.name;
        m_logger.debug("{} asyncSuspend engineName={} userName={}", new Object[]
        { m_logger.getName(), engineName, userName });

        EngineManagement engineMgmt = new EngineManagement();
        try
        {
            engineMgmt.connect(getAdministrationHostName(), getAdministrationPort());
            engineMgmt.authenticate(userName);
            // The engine is first put into suspend mode on the debug port, then started, so it
            // comes up waiting for a debugger. The returned address is what the Debugger Port
            // column shows.
            engine.debuggerAddress = engineMgmt.suspend(engineName, debugPort, type);
            engine.debuggerEnabled = true;
            engineMgmt.start(engineName);
        }
        catch (EngineManagement.EngineException e)
        {
            addErrorMessage(errorPrefix + engineName + ": " + e.getMessage());
            return;
        }
        finally
        {
            engineMgmt.close();
        }

        engine.state = State.Suspended;
        engine.suspendType = type.fieldName();
    }

    /**
     * Moves a suspended engine record back to the Started state.
     */
    @Asynchronous
    private void asyncClearSuspended(EngineRecord engine)
    {
        Transaction.writeLockObject(engine);
        // The state is checked again under the lock because the caller read it before this queued
        // call runs.
        if (engine.state == State.Suspended) {
            engine.state = State.Started;
            // An empty suspend type fails hasValue in addRow, so the display shows "None".
            engine.suspendType = "";
        }
    }

    /**
     * Append an error message to m_asyncErrorMessages. This method is used for
     * reporting errors from asynchronous methods.
     *
     */
    private void addErrorMessage(String errorMessage)
    {
        // Messages are joined with single spaces, for example "Not able to start engine A: engine
        // is already running Not able to start engine B: ...".
        if (m_asyncErrorMessages.length() > 0)
        {
            m_asyncErrorMessages.append(" ");
        }
        m_asyncErrorMessages.append(errorMessage);
    }

    /**
     * Gets the administration host name from the system properties.
     *
     * Null if the property is not set.
     *
     */
    static String getAdministrationHostName()
    {
        return System.getProperty("com.tibco.ep.dtm.administration.host");
    }

    /**
     * Gets the administration server port from the system properties.
     */
    static int getAdministrationPort()
    {
        String portStr = System.getProperty("com.tibco.ep.dtm.administration.port");
        // Integer.parseInt throws NumberFormatException if the property is unset or not a number.
        return Integer.parseInt(portStr);
    }

    /**
     * Gets all the scoped engine names on the node.
     *
     * The actual value can be overridden for testing purposes. If not
     * overridden, the <code>EngineAPI</code> is used to get the engine names.
     *
     * @see #setEngines
     */
    private String[] getNodeEngines()
    {
        String[] engineArray;
        // A list set through setEngines takes precedence over the engine API.
        if (m_engineList != null)
        {
            engineArray = m_engineList.toArray(new String[0]);
        }
        else
        {
            engineArray = EngineAPI.getEngines();
        }
        return engineArray;
    }

    private List<ColumnInfo> getColumns(boolean includeDetailedColumns)
    {
        List<ColumnInfo> columns = new ArrayList<ColumnInfo>();

        ColumnInfo.Builder builder = new ColumnInfo.Builder();
        for (DisplayField displayField : DisplayField.values())
        {
            builder.reset();
            columns.add(builder.withName(displayField.fieldName()).withType(displayField.fieldType())
                    .withUniqueIdentifierParameter(displayField.uniqueIdParameter()).build());
        }

        if (includeDetailedColumns)
        {
            for (DetailedDisplayField detailedDisplayField : DetailedDisplayField.values())
            {
                builder.reset();
                columns.add(builder.withName(detailedDisplayField.fieldName())
                        .withType(detailedDisplayField.fieldType()).build());
            }
        }
        return columns;
    }

    /**
     * Adds a row for a given engine to the displayed information.
     *
     * @param engine
     *            information about the engine
     * @param detailed
     *            whether to display all information
     */
    private void addRow(EngineRecord engine, boolean detailed)
    {
        String buildType = NO_VALUE_AVAILABLE;
        String classPath = NO_VALUE_AVAILABLE;
        String debuggerAddress = NO_VALUE_AVAILABLE;
        String eventFlowFragmentURI = NO_VALUE_AVAILABLE;
        // Exit status and timestamps default to blank rather than "Not Available". The suspend
        // type defaults to "None".
        String exitStatusStr = ""; //$NON-NLS-1$
        String fragmentIdentifier = NO_VALUE_AVAILABLE;
        String fragmentType = NO_VALUE_AVAILABLE;
        String fragmentVersion = NO_VALUE_AVAILABLE;
        String javaHome = NO_VALUE_AVAILABLE;
        String javaLibraryPath = NO_VALUE_AVAILABLE;
        String engineDataArea = NO_VALUE_AVAILABLE;
        String jmxServiceAddress = NO_VALUE_AVAILABLE;
        String jmxServiceState = NO_VALUE_AVAILABLE;
        String jmxServiceURL = NO_VALUE_AVAILABLE;
        String jvmOptions = NO_VALUE_AVAILABLE;
        String liveViewFragmentURI = NO_VALUE_AVAILABLE;
        String liveViewFragmentSecureURI = NO_VALUE_AVAILABLE;
        String shutdownTimeoutSeconds = NO_VALUE_AVAILABLE;
        String startTimestamp = ""; //$NON-NLS-1$
        String stateStr = NO_VALUE_AVAILABLE;
        String suspendType = NONE;
        String stopTimestamp = ""; //$NON-NLS-1$
        String target = NO_VALUE_AVAILABLE;
        String targetParameters = NO_VALUE_AVAILABLE;
        String cachedEngineState = NO_VALUE_AVAILABLE;

        /* Get the state/status from the engine */
        stateStr = getStateStatusString(engine);
        // The state arrives as "State" or "State:exitStatus". For example "Stopped:1" splits into
        // the state "Stopped" and the exit status "1". Only a Stopped state carries a status, and
        // indexOf finds the first delimiter, so any later colons stay in the exit status.
        if (stateStr.startsWith(State.Stopped.toString() + STATUS_DELIMITER))
        {
            int index = stateStr.indexOf(STATUS_DELIMITER);
            exitStatusStr = stateStr.substring(index + 1);
            stateStr = stateStr.substring(0, index);
        }

        /*
         * If applicable, replace with a more precise string representing the
         * current state.
         */
        State state;
        if (stateStr.equals(State.Stopped.toString()))
        {
            state = State.Stopped;
        }
        else if (stateStr.equals(State.Started.toString()))
        {
            state = State.Started;
            // A started engine whose cached state is Idle is shown as "Idle" instead of "Started".
            if (engine.cachedEngineState == CachedEngineState.Idle)
            {
                stateStr = CachedEngineState.Idle.toString();
            }
        }
        else if (stateStr.equals(State.Suspended.toString()))
        {
            state = State.Suspended;
        }
        else
        {
            assert stateStr.equals(State.Installed.toString()) : stateStr;
            state = State.Installed;
        }

        /* Prepare attributes that need to be filtered. */
        if (hasValue(engine.buildType))
        {
            buildType = engine.buildType;
        }
        if (hasValue(engine.classPath))
        {
            classPath = engine.classPath;
        }
        // When the debugger is enabled but no address is recorded, the column keeps "Not
        // Available".
        if (engine.debuggerEnabled)
        {
            if (hasValue(engine.debuggerAddress))
            {
                debuggerAddress = engine.debuggerAddress;
            }
        }
        else
        {
            debuggerAddress = EngineTarget.DEBUGGER_NOT_ENABLED;
        }
        // Fragment client URIs are shown only for started engines. Otherwise they are blank rather
        // than "Not Available".
        if (state == State.Started)
        {
            eventFlowFragmentURI = engine.eventFlowFragmentURI;
            liveViewFragmentURI = engine.liveViewFragmentURI;
            liveViewFragmentSecureURI = engine.liveViewFragmentSecureURI;
        }
        else
        {
            eventFlowFragmentURI = ""; //$NON-NLS-1$
            liveViewFragmentURI = ""; //$NON-NLS-1$
            liveViewFragmentSecureURI = ""; //$NON-NLS-1$
        }
        if (hasValue(engine.fragmentIdentifier))
        {
            fragmentIdentifier = engine.fragmentIdentifier;
        }
        if (hasValue(engine.fragmentType))
        {
            fragmentType = engine.fragmentType;
        }
        if (hasValue(engine.fragmentVersion))
        {
            fragmentVersion = engine.fragmentVersion;
        }
        if (hasValue(engine.javaHome))
        {
            javaHome = engine.javaHome;
        }
        if (hasValue(engine.javaLibraryPath))
        {
            javaLibraryPath = engine.javaLibraryPath;
        }
        if (hasValue(engine.engineDataArea))
        {
            engineDataArea = engine.engineDataArea;
        }
        if (hasValue(engine.jmxServiceAddress))
        {
            jmxServiceAddress = engine.jmxServiceAddress;
        }
        if (hasValue(engine.jmxServiceState))
        {
            jmxServiceState = engine.jmxServiceState;
        }
        if (hasValue(engine.jmxServiceURL))
        {
            jmxServiceURL = engine.jmxServiceURL;
        }
        if (hasValue(engine.jvmOptions))
        {
            jvmOptions = engine.jvmOptions;
        }
        // Start and stop timestamps stay blank when the record holds Engine.NO_VALUE. The install
        // timestamp is always formatted.
        if (!Engine.NO_VALUE.equals(engine.startTimestamp))
        {
            startTimestamp = getDateString(engine.startTimestamp);
        }
        if (hasValue(engine.shutdownTimeoutSeconds))
        {
            shutdownTimeoutSeconds = engine.shutdownTimeoutSeconds;
        }
        if (!Engine.NO_VALUE.equals(engine.stopTimestamp))
        {
            stopTimestamp = getDateString(engine.stopTimestamp);
        }
        if (hasValue(engine.target))
        {
            target = engine.target;
        }
        if (hasValue(engine.targetParameters))
        {
            targetParameters = engine.targetParameters;
        }
        if (hasValue(engine.suspendType))
        {
            suspendType = engine.suspendType;
        }
        // NotApplicable leaves "Not Available". Any other cached state shows its enum name.
        if (engine.cachedEngineState != CachedEngineState.NotApplicable)
        {
            cachedEngineState = engine.cachedEngineState.name();
        }

        /*
         * Now, add the row having a length depending on whether detailed was
         * specified.
         */
        int numDefaultColumns = DisplayField.values().length;
        int numColumns = numDefaultColumns;
        if (detailed)
        {
            numColumns += DetailedDisplayField.values().length;
        }
        String[] row = new String[numColumns];

        // Each cell is placed by its enum ordinal, so reordering, adding or removing a
        // DisplayField constant moves both the header and the cell together. The row length comes
        // from values().length above.
        row[DisplayField.NAME.ordinal()] = engine.name;
        row[DisplayField.STATE.ordinal()] = stateStr;
        row[DisplayField.BUILD_TYPE.ordinal()] = buildType;
        row[DisplayField.FRAGMENT_TYPE.ordinal()] = fragmentType;
        row[DisplayField.FRAGMENT_IDENTIFIER.ordinal()] = fragmentIdentifier;
        row[DisplayField.FRAGMENT_VERSION.ordinal()] = fragmentVersion;
        row[DisplayField.TARGET.ordinal()] = target;
        row[DisplayField.TARGET_PARAMETERS.ordinal()] = targetParameters;
        row[DisplayField.EVENTFLOW_FRAGMENT_CLIENT_URI.ordinal()] = eventFlowFragmentURI;
        row[DisplayField.LIVEVIEW_FRAGMENT_CLIENT_URI.ordinal()] = liveViewFragmentURI;
        row[DisplayField.LIVEVIEW_FRAGMENT_CLIENT_SECURE_URI.ordinal()] = liveViewFragmentSecureURI;
        row[DisplayField.ENGINE_DATA_AREA.ordinal()] = engineDataArea;
        row[DisplayField.JMX_STATE.ordinal()] = jmxServiceState;
        row[DisplayField.JMX_SERVICE_ADDRESS.ordinal()] = jmxServiceAddress;
        row[DisplayField.JMX_SERVICE_URL.ordinal()] = jmxServiceURL;
        row[DisplayField.INSTALL_TIMESTAMP.ordinal()] = getDateString(engine.installTimestamp);
        row[DisplayField.START_TIMESTAMP.ordinal()] = startTimestamp;
        row[DisplayField.STOP_TIMESTAMP.ordinal()] = stopTimestamp;
        row[DisplayField.EXIT_STATUS.ordinal()] = exitStatusStr;
        row[DisplayField.SHUTDOWN_TIMEOUT_SECONDS.ordinal()] = shutdownTimeoutSeconds;
        row[DisplayField.JAVA_HOME.ordinal()] = javaHome;
        row[DisplayField.DEBUGGER_PORT.ordinal()] = debuggerAddress;
        row[DisplayField.SUSPEND_TYPE.ordinal()] = suspendType;

        if (detailed)
        {
            // Detailed columns follow the default ones. With 23 DisplayField and 4
            // DetailedDisplayField constants, JAVA_LIBRARY_PATH lands at index 23 of a 27-element
            // row. The enum order must match getColumns, which builds the headers from values() in
            // the same order.
            row[numDefaultColumns + DetailedDisplayField.JAVA_LIBRARY_PATH.ordinal()] = javaLibraryPath;
            row[numDefaultColumns + DetailedDisplayField.JVM_OPTIONS.ordinal()] = jvmOptions;
            row[numDefaultColumns + DetailedDisplayField.CLASSPATH.ordinal()] = classPath;
            row[numDefaultColumns + DetailedDisplayField.CACHED_ENGINE_STATE.ordinal()] = cachedEngineState;
        }
        addRow(row);
    }

    /**
     * Checks if an attribute <code>value</code> has a value.
     *
     * @param value
     *            the attribute value
     * @return <code>true</code> if <code>value</code> is not <code>null</code>
     *         and not empty, <code>false</code> otherwise.
     */
    private boolean hasValue(String value)
    {
        // Null and empty strings both count as having no value.
        return (value != null && value.length() > 0);
    }

    /**
     * Formats a timestamp as a UTC date string.
     *
     * @param timestamp
     * @return formatted date as a string
     */
    private String getDateString(Date timestamp)
    {
        // A new formatter is built on each call because SimpleDateFormat is not thread safe. The Z
        // pattern prints "+0000" in UTC, so output ends in "+0000 UTC".
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z"); //$NON-NLS-1$
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC")); //$NON-NLS-1$
        return dateFormat.format(timestamp) + " UTC"; //$NON-NLS-1$
    }

    /**
     * Checks the state of the engine.
     *
     * @param engine
     *            the <code>EngineRecord</code> that represents the engine
     * @return the engine's state, followed by the delimiter and the exit
     *         status if the engine is stopped and an exit status is known
     */
    private String getStateStatusString(EngineRecord engine)
    {
        State state = engine.state;
        String statusStr = null;
        // Installed engines never query the engine API, so no exit status is reported for them.
        // Suspended engines pass through unchanged.
        if (state != State.Installed)
        {
            String fullEngineName = EngineManagement.getScopedEngineName(engine.name);

            /* Look at the state if state is Started, Stopped, or Suspended */
            if (state == State.Started)
            {
                String engineState = EngineAPI.getEngineState(fullEngineName);

                /* If no longer "running", state is Stopped */
                if (!EngineManagement.ENGINE_STATE_RUNNING.equals(engineState))
                {
                    // The record itself keeps Started. Only the reported state becomes Stopped
                    // when the engine API no longer says "running", and the exit code is then read
                    // below.
                    state = State.Stopped;
                }
            }

            /* Get the exit status from the engine if it's stopped. */
            if (state == State.Stopped)
            {
                statusStr = EngineAPI.getEngineExitCode(fullEngineName);
            }
        }

        /* Build the return string. */
        StringBuilder stateStr = new StringBuilder();
        stateStr.append(state.toString());

        if (statusStr != null && statusStr.length() > 0)
        {
            stateStr.append(STATUS_DELIMITER);
            stateStr.append(statusStr);
        }

        return stateStr.toString();
    }

    private boolean nodeStopped()
    {
        OutParameter<String> outParameter = new OutParameter<String>();
        NodeProperties.getValue("NodeState", outParameter);
        // The node counts as stopped in any state other than "running".
        return !outParameter.getValue().equals("running");
    }

    /**
     * Sets the node engine names to be returned by getNodeEngines, so that
     * EngineAPI.getEngines is not called to obtain the list of engines.
     *
     * @param engines
     *            a non-null list of engines
     * @see #getNodeEngines
     */
    void setEngines(List<String> engines)
    {
        // The entries are copied, so later changes to the caller's list do not affect this target.
        m_engineList = new ArrayList<String>();
        for (String e : engines)
        {
            m_engineList.add(e);
        }
    }

    @ByReference
    private List<String> m_engineList = null;
}
