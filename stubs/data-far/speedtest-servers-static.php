<?xml version="1.0" encoding="UTF-8"?>
<settings>
<servers>
<server url="http://kaohsiung.kbro.speedtest.test/speedtest/upload.php" lat="22.6273" lon="120.3014" name="Kaohsiung" country="Taiwan" cc="TW" sponsor="Kbro" id="5" host="localhost" />
</servers>
</settings>
