-- Signed in: the platform is told, and push signs in for this user.
event:isLogin("6222020001")
function balance()
  http:postAsyn(nil, "/balance.txt", "account=6222020001", function(r)
    document:getElementsByName("balanceText")[1]:setPropertyByName("text", r.responseBody)
  end)
end
function list()
  http:postAsyn(nil, "/list", "", function(r) window:open(r.responseBody) end)
end
function notice()
  http:postAsyn(nil, "/notice", "", function(r) window:showContent(r.responseBody, 1) end)
end
function update()
  offline:download(function(desc, must)
    if must == "1" then offline:mustDownload() end
  end)
end
