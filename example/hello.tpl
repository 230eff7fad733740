{comment}A greeting for each guest.{/comment}
<h1>Hello {$userName|upper}!</h1>
{if $loggedIn}
    <p>Welcome back, {*$userName}.</p>
{else}
    <p>{%translate:please log in|escape}</p>
{/if}
<ul>
{for $guests}
    <li>{$guestName|lower|trim}</li>
{/for}
</ul>
