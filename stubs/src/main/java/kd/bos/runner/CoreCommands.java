/*
 * The runner of the platform stand-in (not platform code): context, data, file, rows, api, http and task commands.
 */
package kd.bos.runner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.bos.standin.data.Query;
import kd.bos.standin.data.Store;

public class CoreCommands {

    public static void register(Runner r) {
        r.register("context", CoreCommands::context);
        r.register("data", (runner, args) -> {
            Store.load(new String(Files.readAllBytes(path(runner, args.get(0))), StandardCharsets.UTF_8));
            runner.out.println("  loaded " + args.get(0));
        });
        r.register("file", (runner, args) -> {
            try (InputStream in = Files.newInputStream(path(runner, args.get(0)))) {
                String url = FileServiceFactory.getAttachmentFileService()
                        .upload(new FileItem(Paths.get(args.get(0)).getFileName().toString(), args.get(1), in));
                runner.out.println("  stored " + url);
            }
        });
        r.register("rows", CoreCommands::rows);
        r.register("api", CoreCommands::api);
        r.register("http", CoreCommands::http);
        r.register("task", (runner, args) -> {
            JobInfo job = new JobInfo();
            job.setTaskClassname(args.get(0));
            job.setParams(args.size() > 1 ? JSON.parseObject(args.get(1)) : null);
            LogFactory.clear();
            String taskId = ScheduleServiceHelper.dispatch(job);
            runner.out.println("  task id " + taskId);
            printLog(runner, false);
        });
    }

    /** context user=1 org=100 account=a1 tenant=t1 tenantid=... path=http://host/ierp perm-orgs=100,200 perm=APP/ENTITY/ITEM:100 */
    private static void context(Runner runner, List<String> args) {
        Map<String, String> kv = Runner.keyValues(args);
        RequestContext c = new RequestContext();
        c.setUserId(Long.parseLong(kv.getOrDefault("user", "0")));
        c.setOrgId(Long.parseLong(kv.getOrDefault("org", "0")));
        c.setAccountId(kv.get("account"));
        c.setTenantCode(kv.get("tenant"));
        c.setTenantId(kv.getOrDefault("tenantid", kv.get("tenant")));
        c.setClientFullContextPath(kv.get("path"));
        RequestContext.set(c);
        if (kv.containsKey("perm-orgs")) {
            PermissionServiceHelper.grant(c.getCurrUserId(), orgIds(kv.get("perm-orgs")));
        }
        if (kv.containsKey("perm")) {
            String perm = kv.get("perm");
            PermissionServiceHelper.grant(c.getCurrUserId(), perm.substring(0, perm.indexOf(':')), orgIds(perm.substring(perm.indexOf(':') + 1)));
        }
        runner.out.println("  context " + kv);
    }

    private static List<Long> orgIds(String csv) {
        List<Long> orgs = new ArrayList<>();
        for (String org : csv.split(",")) {
            orgs.add(Long.parseLong(org.trim()));
        }
        return orgs;
    }

    /** rows ENTITY [field=value ...]: the stored rows (with entries) whose fields equal the values. */
    private static void rows(Runner runner, List<String> args) {
        List<QFilter> filters = new ArrayList<>();
        for (Map.Entry<String, String> e : Runner.keyValues(args.subList(1, args.size())).entrySet()) {
            filters.add(new QFilter(e.getKey(), "=", e.getValue()));
        }
        List<DynamicObject> found = Query.find(args.get(0), filters.toArray(new QFilter[0]), null);
        for (DynamicObject o : found) {
            runner.out.println("  " + Store.toJson(o).toJSONString());
        }
        runner.out.println("  (" + found.size() + " rows)");
    }

    /** api CLASS.method JSON: the body becomes the method's parameter; the result is printed as JSON. */
    private static void api(Runner runner, List<String> args) throws Exception {
        Method method = method(args.get(0));
        Object body = args.size() > 1 ? JSON.parseObject(args.get(1), method.getGenericParameterTypes()[0]) : null;
        LogFactory.clear();
        Object result = method.invoke(method.getDeclaringClass().newInstance(), body);
        runner.out.println("  " + JSON.toJSONStringWithDateFormat(result, "yyyy-MM-dd HH:mm:ss", SerializerFeature.WriteMapNullValue));
        printLog(runner, false);
    }

    /** http CLASS.method key=value ...: calls the method with a request carrying those parameters; prints the log and what was written. */
    private static void http(Runner runner, List<String> args) throws Exception {
        Map<String, String> params = Runner.keyValues(args.subList(1, args.size()));
        StringWriter written = new StringWriter();
        PrintWriter writer = new PrintWriter(written);
        HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(CoreCommands.class.getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, (proxy, m, a) -> {
                    if ("getParameter".equals(m.getName())) {
                        return params.get((String) a[0]);
                    }
                    return "getParameterMap".equals(m.getName()) ? params : null;
                });
        HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(CoreCommands.class.getClassLoader(),
                new Class<?>[]{HttpServletResponse.class}, (proxy, m, a) -> "getWriter".equals(m.getName()) ? writer : null);
        Method method = method(args.get(0));
        LogFactory.clear();
        method.invoke(method.getDeclaringClass().newInstance(), request, response);
        writer.flush();
        if (written.getBuffer().length() > 0) {
            runner.out.println("  response: " + written);
        }
        printLog(runner, true);
    }

    private static Method method(String classAndMethod) throws ClassNotFoundException {
        int dot = classAndMethod.lastIndexOf('.');
        Class<?> type = Class.forName(classAndMethod.substring(0, dot));
        for (Method m : type.getMethods()) {
            if (m.getName().equals(classAndMethod.substring(dot + 1))) {
                return m;
            }
        }
        throw new IllegalArgumentException("no method " + classAndMethod);
    }

    /** Prints what the call logged: every line, or only warnings and errors. */
    private static void printLog(Runner runner, boolean all) {
        for (String line : LogFactory.lines()) {
            if (all || !line.startsWith("INFO")) {
                runner.out.println("  log: " + line);
            }
        }
    }

    private static Path path(Runner runner, String file) {
        return Paths.get(runner.baseDir).resolve(file);
    }
}
