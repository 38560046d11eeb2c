<?xml version="1.0" encoding="UTF-8"?>
<settings>
<client ip="127.0.0.1" lat="25.0330" lon="121.5654" isp="Chunghwa Telecom" isprating="3.7" rating="0" ispdlavg="0" ispulavg="0" loggedin="0" country="TW" />
</settings>
