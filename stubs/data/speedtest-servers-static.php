<?xml version="1.0" encoding="UTF-8"?>
<settings>
<servers>
<server url="http://taoyuan.chunghwa.speedtest.test/speedtest/upload.php" lat="25.1830" lon="121.5654" name="Taoyuan" country="Taiwan" cc="TW" sponsor="Chunghwa Telecom Taoyuan" id="1" host="localhost:8080" />
<server url="http://taipei.tfn.speedtest.test/speedtest/upload.php" lat="25.0630" lon="121.5354" name="Taipei" country="Taiwan" cc="TW" sponsor="Taiwan Fixed Network" id="2" host="localhost" />
<server url="http://taipei.chunghwa.speedtest.test/speedtest/upload.php" lat="25.0130" lon="121.5854" name="Taipei" country="Taiwan" cc="TW" sponsor="Chunghwa Telecom Taipei" id="3" host="localhost:8080" />
<server url="http://chief.speedtest.test/speedtest/upload.php" lat="25.2830" lon="121.5654" name="Keelung" country="Taiwan" cc="TW" sponsor="Chief Telecom" id="4" host="localhost" />
<server url="http://kaohsiung.kbro.speedtest.test/speedtest/upload.php" lat="22.6273" lon="120.3014" name="Kaohsiung" country="Taiwan" cc="TW" sponsor="Kbro" id="5" host="localhost" />
</servers>
</settings>
