/*
 * Defines each step of the upgrade handshake with the command text it sends and predicates that
 * classify a device reply as success or failure. Steps without an override accept any reply and
 * never report failure.
 */
package com.galbedex.rcsdk.upgrade2

enum class UpgradeCommand(val code:Int,  val command:String){

    NO(0,""),

    VER(1,"AT+VER -?\r\n"){
        // Replacing -b1 with -b0 lets a plain version query accept a reply from either boot state.
        override fun isReply(txt: String): Boolean = matchesVersion(txt.replace("-b1","-b0"),0)
    },

    UPDATE_VER1(1,"AT+VER -?\r\n"){
        override fun isReply(txt: String): Boolean = matchesVersion(txt.replace("-b1","-b0"),0)
    },
    UPDATE_BOOT(2,"AT+VER -b1\r\n"){
        override fun isReply(txt: String): Boolean = txt == "AT+KEY\r"
    },
    UPDATE_KEY(3,"AT+VER -k123456\r\n"){
        override fun isReply(txt: String): Boolean = txt =="AT+OK\r"
    },
    UPDATE_WAIT(4,""),
    UPDATE_VER2(5,"AT+VER -?\r\n"){
        // After the key step, a -b1 version reply means the device is ready, while a -b0 reply
        // counts as failure.
        override fun isReply(txt: String): Boolean = matchesVersion(txt,1)
        override fun isFailure(txt: String): Boolean = matchesVersion(txt,0)
    },
    UPDATE_SEND(6,"AT+UPDATA -f"){
        override fun isReply(txt: String): Boolean =  txt.contains("AT+OK -n")
        override fun isFailure(txt: String): Boolean =  txt.contains("AT+ERR -n")
    };

    // Checks an "AT+OK -b<boot> -h<name> -v<version>" reply for the given boot flag
    fun matchesVersion(txt:String,boot:Int):Boolean{
        // substring(6) drops AT+OK and its space, so AT+OK -b1 -hX -v2\r matches for boot 1 once
        // the CR is removed.
        return txt.startsWith("AT+OK -b") && "-b$boot -h(.*) -v(.*)".toPattern().matcher(txt.substring(6).replace("\r","")).matches()
    }
    open fun isReply(txt:String):Boolean = true

    open fun isFailure(txt:String):Boolean = false


}
