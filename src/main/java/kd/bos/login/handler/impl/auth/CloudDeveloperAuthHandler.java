/*
 * Handles a developer login request. It claims the request when CloudDeveloperManage recognizes it
 * and delegates the actual login to a CloudDeveloperManage built from the same request wrapper. On
 * success it writes a fixed HTML confirmation page to the response and finishes it through
 * doResponse. When the login fails, nothing is written here and doResponse is not called.
 */
package kd.bos.login.handler.impl.auth;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.login.cloudcommunity.CloudDeveloperManage;
import kd.bos.login.handler.LoginHandlerContext;
import kd.bos.login.handler.LoginHandlerResult;
import kd.bos.login.handler.impl.AbstractLoginHandler;
import kd.bos.login.utils.LoginUtils;

public class CloudDeveloperAuthHandler extends AbstractLoginHandler {

    public CloudDeveloperAuthHandler(LoginHandlerContext context, LoginHandlerResult handlerResult) {
        super(context, handlerResult);
    }

    /**
     * Matching is delegated to a static check on the request wrapper, so it depends on no handler
     * state.
     */
    @Override
    public boolean isMatch()
    {
        return CloudDeveloperManage.isMatch(context.getRequestWrapper());
    }

    @Override
    protected void doHandle() throws Exception{
        CloudDeveloperManage cloudDeveloperManage = new CloudDeveloperManage(context.getRequestWrapper());
        // Only the boolean returned by doLogin decides whether a page is written; a failed login
        // exits silently.
        boolean isLogin = cloudDeveloperManage.doLogin();
        if(isLogin){
            // 打印登录成功的html
            LoginUtils.getErrorPageString("Developer login successful");
            // The page body must be written before doResponse marks the response as handled.
            ActionUtil.writeResponseResult(context.getResponseWrapper(), getHtml());
            doResponse();
        }

    }

    /**
     * Builds the same self-contained page on every call, with inline CSS and a small script and no
     * external stylesheet.
     */
    private String getHtml(){
        // Flexbox centers the content over a white-to-light-blue gradient. The check mark is the
        // Unicode square-root sign drawn in a green circle. The logo path is relative, so it
        // resolves against the current request URL. Clicking the element with id closeButton calls
        // window.close, which browsers generally honor only for windows opened by script.
        return "<!DOCTYPE html>\n"
                        + "<html>\n"
                        + "<head>\n"
                        + "    <meta charset=\"UTF-8\">\n"
                        + "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\">\n"
                        + "    <title>Cosmic</title>\n"
                        + "    <style>\n"
                        + "        body {\n"
                        + "            display: flex;\n"
                        + "            justify-content: center;\n"
                        + "            align-items: center;\n"
                        + "            height: 100vh;\n"
                        + "            margin: 0;\n"
                        + "            background-image: linear-gradient(to bottom, #FFFFFF, #E9F8FF);\n"
                        + "            background-repeat: no-repeat;\n"
                        + "            background-size: cover;\n"
                        + "            font-family: Arial, sans-serif;\n"
                        + "        }\n"
                        + "        .container {\n"
                        + "            text-align: center;\n"
                        + "            padding: 20px;\n"
                        + "        }\n"
                        + "        .logo {\n"
                        + "            margin-bottom: 15px;\n"
                        + "            font-size: 40px;\n"
                        + "        }\n"
                        + "        .logo img {\n"
                        + "            width: 146px;\n"
                        + "            height: 56px;\n"
                        + "        }\n"
                        + "        .subtitle {\n"
                        + "            font-size: 14px;\n"
                        + "            margin-top: -4px;\n"
                        + "            letter-spacing: 8px;\n"
                        + "        }\n"
                        + "        .message {\n"
                        + "            font-size: 24px;\n"
                        + "            color: #333333;\n"
                        + "            margin: 20px 0;\n"
                        + "        }\n"
                        + "        .message img {\n"
                        + "            width: 50px;\n"
                        + "            vertical-align: middle;\n"
                        + "        }\n"
                        + "        .button {\n"
                        + "            display: inline-block;\n"
                        + "            padding: 10px 20px;\n"
                        + "            font-size: 24px;\n"
                        + "            color: #7F7F7F;\n"
                        + "            text-decoration: none;\n"
                        + "            cursor: pointer;\n"
                        + "        }\n"
                        + "    </style>\n"
                        + "</head>\n"
                        + "<body>\n"
                        + "    <div class=\"container\">\n"
                        + "        <div class=\"logo\" style=\"display: flex; align-items: center; font-size: 50px; justify-content: center;\">\n"
                        + "            <img src=\"./images/pc/other/icon_gpt_nlp_search_2x.png\" alt=\"Cosmic Logo\">Cosmic\n"
                        + "        </div>\n"
                        + "        <div class=\"subtitle\">Your AI development assistant</div>\n"
                        + "        <div class=\"message\" style=\"display: flex; justify-content: center; flex-direction: column; align-items: center; margin-top: 60px; margin-bottom: 60px;\">\n"
                        + "            <div style=\"width: 70px; height: 70px; border-radius: 35px; color: #fff; display: flex; background-color: #25b31f; justify-content: center; align-items: center; font-size: 40px; font-family: 'Segoe UI Symbol', 'Arial', sans-serif;\">\u221a</div>\n"
                        + "            <div style=\"margin-top: 25px; font-weight: bold;\">Login successful</div>\n"
                        + "        </div>\n"
                        + "        <div href=\"#\" id=\"closeButton\" class=\"button\">You can return to the IDE client to experience the Cosmic Coding Assistant</div>\n"
                        + "    </div>\n"
                        + "\n"
                        + "    <script>\n"
                        + "        document.getElementById('closeButton').addEventListener('click', function() {\n"
                        + "            window.close();\n"
                        + "        });\n"
                        + "    </script>\n"
                        + "</body>\n"
                        + "</html>";
    }
}
