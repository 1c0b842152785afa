package kd.tmc.fpm.formplugin.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.bos.runner.HostRunner;

/** The template designer (TemplateManageBasePlugin through its detail subclass) on a stored template. */
public class DetailTemplateManagePluginTest {

    private static List<String> run(String actions) throws Exception {
        String json = new String(Files.readAllBytes(Paths.get("src/test/resources/template/designer.json")), StandardCharsets.UTF_8);
        return HostRunner.run(json.replace("\"actions\":[]", "\"actions\":" + actions));
    }

    @Test
    public void openLoadsTemplateAndDrawsPreviewSheet() throws Exception {
        List<String> out = run("[]");
        assertTrue(out.contains("control reportdata: appendRowCols {\"rows\":4,\"cols\":2}"));
        assertTrue(out.contains("control reportdata: updateCellValue [{\"r\":0,\"c\":0,\"v\":\"编报主体：集团\"},{\"r\":1,\"c\":0,\"v\":\"计划科目\"},"
                + "{\"r\":1,\"c\":1,\"v\":\"计划金额\"},{\"r\":2,\"c\":0,\"v\":\"收入\"},{\"r\":2,\"c\":1},{\"r\":3,\"c\":0,\"v\":\"支出\"},{\"r\":3,\"c\":1}]"));
        // redrawn for the default viewed report type: the old area is deleted first
        assertTrue(out.contains("control reportdata: deleteRowCol {\"rows\":[0,1,2,3],\"cols\":[0,1]}"));
        assertEquals("control reportdata: setContextMenuItems [{\"key\":\"pasteAll\",\"text\":\"粘贴\"},{\"key\":\"clearContents\",\"text\":\"清除内容\"}]",
                out.get(out.size() - 2));
    }

    @Test
    public void saveAndViewWritesTemplateAndTellsSuccess() throws Exception {
        List<String> out = run("[{\"do\":\"set\",\"field\":\"name\",\"value\":\"收支表2\"},{\"do\":\"operate\",\"key\":\"saveandview\"}]");
        assertTrue(out.contains("view: success 保存成功。"));
        assertTrue(out.stream().anyMatch(l -> l.contains("fpm_template") && l.contains("收支表2")));
    }

    @Test
    public void cancelReleaseOfUnsavedTemplateTips() throws Exception {
        List<String> out = run("[{\"do\":\"set\",\"field\":\"id\",\"value\":0},{\"do\":\"operate\",\"key\":\"cancelrelease\"}]");
        assertEquals(Arrays.asList("view: tip 模板未发布，无法撤销发布。"),
                out.stream().filter(l -> l.startsWith("view: tip")).collect(Collectors.toList()));
    }
}
