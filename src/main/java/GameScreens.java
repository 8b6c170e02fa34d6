/*
 * Builds the LCDUI forms shown at quit and game over, sends text messages, and keeps the current
 * stage in a one-record RMS store named "STAGE". The constructor picks the product and order
 * identifiers by matching gateway against fixed strings. Each show method makes a new form, puts
 * its two commands in the shared rankCommand and secondaryCommand fields and registers this object
 * as listener, so the last form shown decides which commands commandAction compares. commandAction
 * acts only when the source is menuForm, which only showQuitPrompt sets. loadStage and saveStage
 * share stageRecord as a one-byte buffer and use record id 1.
 */
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class GameScreens implements CommandListener {

    //计费号,用于发送消息到计费中心
    String gateway = "91686125";
    ////产品ID////
    String productId;

    Form rankForm;
    Command rankCommand;
    Command secondaryCommand;
    String rankId;

    String orderId;
    String buyArmId;
    String reviveId;
    String fallbackText;
    Form gameOverForm;

    Form quitForm;
    Form menuForm;

    boolean stageSynced = true;
    boolean exitPending = false;
    byte[] stageRecord = new byte[1];
    byte stage = 0;

    int pendingCount = 0;
    String pendingText;

    //初始化
    public GameScreens() {
        // gateway starts with the first branch's value, so that branch runs; with no matching
        // branch every ID stays null, and rankId is set only by the first two branches.
        if (gateway.compareTo("91686125") == 0)
        {
            productId = "GKEA11985";
            orderId = "102060XY010060";
            buyArmId = "102020XY010060";
            reviveId = "102030XY010060";
            rankId = "102010XY010060";
        } else if (gateway.compareTo("9158888") == 0)
        {
            productId = "H0014 ";
            orderId = "9032 0010 ";
            buyArmId = "9032 0001 ";
            reviveId = "9032 0001 ";
            rankId = "9032 0001 ";
        } else if (gateway.compareTo("31237944000") == 0)
        {
            productId = "F";
            orderId = "YXX15 ";
            buyArmId = "YXG15 ";
            reviveId = "YXG15 ";
        } else if (gateway.compareTo("1630") == 0)
        {
            productId = "00002 ";
            orderId = " 00010 ";
            buyArmId = "mv0032 ";
            reviveId = " 00001 ";
        } else if (gateway.compareTo("6299550") == 0)
        {
            productId = "D";
            orderId = "00010 ";
            buyArmId = "00002 ";
            reviveId = "00001 ";
        } else if (gateway.compareTo("238846892") == 0)
        {
            productId = "008"; //产品ID
            orderId = "201060WR010080"; //购买
            buyArmId = "201002WR010080 "; //购买武器
            reviveId = "201030WR010080 "; //复活
        }
        System.out.println("gateWay=" + gateway + "_productID="+ productId + "_orderID=" + orderId + "_buyArmID=" + buyArmId +"_reviveID"+reviveId);
    }


    //发送消息
    public boolean sendSms(String number, String content) {
        boolean result = true;
        MessageConnection smsconn = null;//SMS消息接口
        try {
            String appDestinationNumber = "sms://" + number;//设置号码
            smsconn = (MessageConnection) Connector.open(appDestinationNumber);
            TextMessage txtmessage = (TextMessage) smsconn.
                    newMessage(MessageConnection.TEXT_MESSAGE);
            txtmessage.setAddress(appDestinationNumber);
            // Appending "" turns a null content into the text "null".
            txtmessage.setPayloadText(content + "");
            smsconn.send(txtmessage);

        } catch (Throwable t) {
            result = false;
        }

        if (smsconn != null) {
            try {
                smsconn.close();
            } catch (Exception ex) {
                return false;
            }
        }
        return result;
    }

    //退出前提示界面
    public void showQuitPrompt() {

        quitForm = new Form("是否退出游戏？");
        quitForm.append("点击排名则发送短信获得系统战绩评估并有机会获得神秘礼品，点击取消则直接退出游戏，短信发送成功收费1元人民币。");

        rankCommand = new Command("排名", Command.OK, 1);
        secondaryCommand = new Command("取消", Command.CANCEL, 1);
        quitForm.addCommand(rankCommand);
        quitForm.addCommand(secondaryCommand);
        quitForm.setCommandListener(this);//消息监听接口
        // Recording the quit form as menuForm is what lets commandAction respond to its commands.
        menuForm = quitForm;
        GameMidlet.display.setCurrent(quitForm);
    }



    public void showRankScreen() {
        rankForm = new Form("排名");
        rankForm.append("点击排名将获得战绩评估，资费1元人民币；点击退出将退出游戏。");
        rankCommand = new Command("排名", Command.OK, 1);
        secondaryCommand = new Command("退出", Command.EXIT, 1);
        rankForm.addCommand(rankCommand);
        rankForm.addCommand(secondaryCommand);
        rankForm.setCommandListener(this);//消息监听接口
        GameMidlet.display.setCurrent(rankForm);
    }

    public void showGameOver (){

        gameOverForm = new Form("游戏结束");
        // The name field holds at most 10 characters of any kind.
        TextField tf = new TextField("输入玩家名字:", "", 10, TextField.ANY);
        gameOverForm.append(tf);

        gameOverForm.append("点击排名将获得系统战绩评估并退出，资费1元人民币；点击复活人物将在原地满血复活，资费1元人民币。");

        rankCommand = new Command("排名", Command.OK, 1);
        secondaryCommand = new Command("复活", Command.BACK, 1);
        gameOverForm.addCommand(rankCommand);
        gameOverForm.addCommand(secondaryCommand);
        gameOverForm.setCommandListener(this);//消息监听接口
        GameMidlet.display.setCurrent(gameOverForm);
    }


    /**
     * On the quit form, the OK command saves the stage and clears exitPending before going back to
     * the game screen; the cancel command exits.
     */
    public void commandAction(Command c, Displayable d) {
        if (d == menuForm) {
            if (c == rankCommand) {
                saveStage();
                exitPending=false;
                GameMidlet.display.setCurrent(GameMidlet.gameScreen);
            } else if (c == secondaryCommand) {
                GameMidlet.exitGame();
            }
        }
    }

    //加载关卡
    public void loadStage() {
        RecordStore stageRecordStore = null;


        try {
            stageRecordStore = RecordStore.openRecordStore("STAGE", true);
            // A stored value that differs from stage replaces it; an empty store is given the
            // current stage as its first record.
            if (stageRecordStore.getNumRecords() > 0) {
                stageRecord = stageRecordStore.getRecord(1);
                // The stored byte is read into stage.
                if (stage != stageRecord[0]) {
                    stageSynced = false;
                    stage = stageRecord[0];
                } else {
                    stageSynced = true;
                    System.out.println("stage =" + stage);
                }
            } else {
                stageRecord[0] = stage;
                stageRecordStore.addRecord(stageRecord, 0, stageRecord.length);

            }
            stageRecordStore.closeRecordStore();
        } catch (Exception e) {
        }


        if (!stageSynced) {
            stageSynced = true;
        }

    }

    //保存关卡
    public void saveStage() {
        RecordStore stageRecordStore = null;
        try {
            stageRecordStore = RecordStore.openRecordStore("STAGE", true);
            stageRecord[0] = stage;
            if (stageRecordStore.getNumRecords() > 0) {
                stageRecordStore.setRecord(1, stageRecord, 0, stageRecord.length);

            } else {
                stageRecord[0] = 1;
                stage = 1;
                stageRecordStore.addRecord(stageRecord, 0, stageRecord.length);
            }

            stageRecordStore.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}
